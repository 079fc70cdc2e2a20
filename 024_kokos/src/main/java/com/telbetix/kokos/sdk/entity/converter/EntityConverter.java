package com.telbetix.kokos.sdk.entity.converter;

import com.telbetix.kokos.sdk.entity.exception.EntityConverterException;

/**
 * Two-way mapping between Java values and string cell values for a given entity class.
 */
public interface EntityConverter {

	public String valueToCellValue(String entityClass, Object value) throws EntityConverterException;

	public Object cellValueToValue(String entityClass, String telbetixValue) throws EntityConverterException;

}
