/*
 * Decides whether an entity passes a list of raw filters, each with an attribute key, a comparison
 * operator, a value and a logical operator. The public match folds the filters left to right with
 * no precedence. At each step it combines the running result with the private per-filter match,
 * which compares the attribute's value as text.
 */
package com.telbetix.kokos.entities;

import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.FilterModel;
import com.telbetix.kokos.entities.model.RawFilterModel;

import java.util.List;

/**
 * Manages Entity filters.
 */
public class EntityFilterManager {

	/**
	 * Checks if an entity match or not passed filters.
	 */
	public static boolean match(Entity entity, List<RawFilterModel> rawFilters) {
		// Starts true, so a first filter joined by OR passes every entity; for [AND a, OR b] the
		// result is (true && a) || b.
		boolean match = true;
		for (RawFilterModel f : rawFilters) {
			FilterModel.LogicalOperator operator = null;
			try {
				operator = FilterModel.LogicalOperator.getByValue(f.getLogicalOperator());
			} catch (Exception exc) {
				// An unreadable logical operator forces the running result to false and, with
				// operator left null, falls through to the OR branch below.
				match = false;
			}
			if (FilterModel.LogicalOperator.AND.equals(operator)) {
				match = match && match(entity, f);
			} else {
				match = match || match(entity, f);
			}
		}
		return match;
	}

	/**
	 * Checks if an entity match or not passed filter.
	 */
	private static boolean match(Entity entity, RawFilterModel f) {
		// A missing attribute fails every operator, including the negated ones such as notEquals
		// and outOfList.
		if (!entity.getOavs().containsKey(f.getOav())) {
			return false;
		}

		EntityOav oav = entity.getOavs().get(f.getOav());

		FilterModel.Operator operator = null;

		try {
			operator = FilterModel.Operator.get(f.getOperator());
		} catch (Exception exc) {
			return false;
		}

		if (f.getValue().equals("*NONE")) {
			f.setValue("");
		}

		String value = oav.getValue() != null ? oav.getValue().toString() : "";

		switch (operator) {
		case contains:
			return value.contains(f.getValue());
		case endsWith:
			return value.endsWith(f.getValue());
		case equals:
			return value.equals(f.getValue());
		case greaterOrEquals:
			// Comparisons are lexicographic on strings: "10" against "9" gives a negative
			// compareTo, so greaterThan is false.
			return value.compareTo(f.getValue()) > -1;
		case greaterThan:
			return value.compareTo(f.getValue()) > 0;
		case lessOrEquals:
			return value.compareTo(f.getValue()) < 1;
		case lessThan:
			return value.compareTo(f.getValue()) < 0;
		case notContains:
			return !value.contains(f.getValue());
		case notEquals:
			return !value.equals(f.getValue());
		case inlist: {
			// Semicolons take priority over commas as separators: "a;b,c" yields "a" and "b,c".
			String[] values = f.getValue().contains(";") ? f.getValue().split(";") : f.getValue().split(",");
			for (String el : values) {
				if (value.equals(el)) {
					return true;
				}
			}

			return false;
		}
		case outOfList: {
			boolean found = false;
			String[] values = f.getValue().contains(";") ? f.getValue().split(";") : f.getValue().split(",");
			for (String el : values) {
				if (value.equals(el)) {
					found = true;
					break;
				}
			}

			return !found;
		}

		case startsWith:
			return value.startsWith(f.getValue());
		default:
			throw new RuntimeException(f.getOperator() + " filter on slices not yet implemented!");
		}
	}

}
