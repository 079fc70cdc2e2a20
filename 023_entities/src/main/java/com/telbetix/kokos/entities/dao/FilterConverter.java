package com.telbetix.kokos.entities.dao;

import com.telbetix.kokos.entities.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;

import java.util.List;

public abstract class FilterConverter<T> {
	public abstract T convert(WanderlustEntitySliceDefinition definition, List<FilterModel> filters) throws Exception;
}
