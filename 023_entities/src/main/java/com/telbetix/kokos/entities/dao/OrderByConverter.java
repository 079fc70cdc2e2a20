package com.telbetix.kokos.entities.dao;

import com.telbetix.kokos.entities.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;

import java.util.List;

public abstract class OrderByConverter<T> {
	public abstract T convert(WanderlustEntitySliceDefinition definition, List<OrderByModel> orderBys) throws Exception;
}
