/*
 * Typed sort rule pairing an OAV name with an ASC or DESC direction, built from raw sort rules by
 * fromRawOrderBy. Direction text is matched case-insensitively, and a missing or empty direction
 * becomes ASC.
 */
package com.telbetix.kokos.entities.model;

import com.telbetix.kokos.entities.model.definition.EntityDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrderByModel {
	public OrderByModel() {
	}

	public OrderByModel(String oav, Order order) {
		this.oav = oav;
		this.order = order;
	}

	public enum Order {
		ASC("ASC"), DESC("DESC");

		List<String> values;

		Order(String... values)
		{
			this.values = Arrays.asList(values);
		}

		/**
		 * The input is upper-cased first, so "desc" gives DESC; any other text raises a checked
		 * exception that lists the supported orders.
		 */
		public static Order get(String value) throws Exception
		{
			for (Order op : Order.values()) {
				if (op.values.contains(value.toUpperCase()))
					return op;
			}

			throw new Exception("Order " + value + " not supported. Orders supported: " + getOrderSupportedAsString());
		}

		static String getOrderSupportedAsString()
		{
			StringBuilder sb = new StringBuilder();
			for (Order op : Order.values()) {
				sb.append(String.format("(%s - %s), ", op.values, op.name()));
			}
			return sb.substring(0, sb.length() - 2);
		}
	}

	private String oav;
	private Order order;

	/**
	 * Keeps the input order and does not check OAV names against the definition, which is never
	 * read here; an empty input gives an empty list.
	 */
	public static List<OrderByModel> fromRawOrderBy(EntityDefinition def, List<RawOrderByModel> rawOrderByModels) throws Exception {
		List<OrderByModel> orderByList = new ArrayList<>();
		for (RawOrderByModel rawOrderBy : rawOrderByModels) {
			OrderByModel ob = new OrderByModel();
			ob.setOav(rawOrderBy.getOav());
			if (rawOrderBy.getOrder() != null && !rawOrderBy.getOrder().equals("")) {
				ob.setOrder(Order.get(rawOrderBy.getOrder()));
			} else {
				ob.setOrder(Order.ASC);
			}
			orderByList.add(ob);
		}
		return orderByList;
	}

	public String getOav() {
		return oav;
	}

	public void setOav(String oav) {
		this.oav = oav;
	}

	public Order getOrder() {
		return order;
	}

	public void setOrder(Order order) {
		this.order = order;
	}
}
