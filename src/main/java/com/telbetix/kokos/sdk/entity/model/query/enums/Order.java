package com.telbetix.kokos.sdk.entity.model.query.enums;

import com.telbetix.kokos.sdk.entity.exception.OrderNotSupportedException;

import java.util.Arrays;
import java.util.List;

/**
 * The Enum Order.
 */
public enum Order {

	/**
	 * Each order has one accepted spelling, matched after the input is upper-cased.
	 */
	ASC("ASC"),
	DESC("DESC");

	/** The values. */
	final List<String> values;

	/**
	 * Instantiates a new order.
	 *
	 * @param values the values
	 */
	Order(String... values) {
		this.values = Arrays.asList(values);
	}

	/**
	 * Gets the order matching the given value.
	 *
	 * @param value the value
	 * @return the order
	 * @throws Exception the exception
	 */
	public static Order get(String value) throws Exception {
		// Matching ignores case, so "asc" resolves to ASC; a null input throws a
		// NullPointerException.
		for (Order op : Order.values()) {
			if (op.values.contains(value.toUpperCase()))
				return op;
		}
		// Any other input ends in OrderNotSupportedException, whose message lists the accepted
		// values.
		throw new OrderNotSupportedException(value, getOrderSupportedAsString());
	}

	/**
	 * Gets the order supported as string.
	 *
	 * @return the order supported as string
	 */
	static String getOrderSupportedAsString() {
		StringBuilder sb = new StringBuilder();
		for (Order op : Order.values()) {
			sb.append(String.format("(%s - %s), ", op.values, op.name()));
		}
		// Removes the trailing ", " after the last entry, for example "([ASC] - ASC), ([DESC] -
		// DESC)".
		return sb.substring(0, sb.length() - 2);
	}

}
