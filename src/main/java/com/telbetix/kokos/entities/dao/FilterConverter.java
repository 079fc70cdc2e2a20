/*
 * Turns a list of filter models into a store-specific form T, with the slice definition available
 * to the converter.
 */
package com.telbetix.kokos.entities.dao;

import com.telbetix.kokos.entities.model.FilterModel;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;

import java.util.List;

public abstract class FilterConverter<T> {
	public abstract T convert(EntitySliceDefinition definition, List<FilterModel> filters) throws Exception;
}
