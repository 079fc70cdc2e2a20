package com.telbetix.kokos.sdk.entity.converter;

import com.telbetix.kokos.sdk.entity.exception.EntityConverterException;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;

/**
 * Two-way mapping between Java values and string cell values for a given OAV definition.
 */
public interface EntityConverter {

	public String valueToCellValue(EntityOavDefinition def, Object value) throws EntityConverterException;

	public Object cellValueToValue(EntityOavDefinition def, Object telbetixValue) throws EntityConverterException;

}
