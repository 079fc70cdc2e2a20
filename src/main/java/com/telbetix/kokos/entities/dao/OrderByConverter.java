/*
 * Turns a list of order-by models into a store-specific sort form T, with the slice definition
 * available to the converter.
 */
package com.telbetix.kokos.entities.dao;

import com.telbetix.kokos.entities.model.OrderByModel;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;

import java.util.List;

public abstract class OrderByConverter<T> {
	public abstract T convert(EntitySliceDefinition definition, List<OrderByModel> orderBys) throws Exception;
}
