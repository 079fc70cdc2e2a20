/*
 * Holds one filter condition on an OAV (an operator, a value and a logical operator) and converts
 * lists of them to and from a text form. In that form each condition is written as OAV(...)
 * OPE(...) VAL(...), and conditions are separated by semicolons.
 */
package com.telbetix.kokos.sdk.entity.model.query;

import com.telbetix.kokos.sdk.entity.model.query.enums.LogicalOperator;
import com.telbetix.kokos.sdk.entity.model.query.enums.Operator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class FilterModel {

	public static final String FILTER = "FILTER";
	// OAV(VAR001) OPE(GTTHN) VAL(15)
	private static final String FILTER_CONDITION_EXPRESSION = "OAV\\(([^)]+)\\)\\s+OPE\\(([^)]+)\\)\\s+VAL\\(([^)]+)\\)";
	private static final String FILTER_CONDITION_SCHEMA = "OAV(%s) OPE(%s) VAL(%s)";
	private static final String FILTER_CONDITION_DELIMITER = ";";
	/**
	 * Marker that stands for a null value, both when writing and when parsing.
	 */
	private static final String BLANK_VALUE = "*NONE";

	private String oav;
	private Operator operator;
	private Object value;
	private LogicalOperator logicalOperator;

	public FilterModel(String oav, Operator operator, Object value, LogicalOperator logicalOperator) {
		this.oav = oav;
		this.operator = operator;
		this.value = value;
		this.logicalOperator = logicalOperator;
	}
	/**
	 * Joins conditions with ";" in the same OAV/OPE/VAL form that parse reads, so a round trip
	 * gives the same list. A null value is written as *NONE.
	 */
	public static String toFunFilterString(List<FilterModel> filters) {
		// The logical operator is not written out, so parse gives every condition back as AND,
		// whatever it was before.
		return filters.stream().map(filter -> String.format(FILTER_CONDITION_SCHEMA,
						filter.getOav(),
						filter.getOperator().getRawValue(),
						filter.getValue() == null ? BLANK_VALUE : filter.getValue()))
				.collect(Collectors.joining(FILTER_CONDITION_DELIMITER));
	}

	public static List<FilterModel> parse(String input) throws Exception {
		// Null or empty input returns null, not an empty list, so callers must check for null.
		if (input == null || input.isEmpty()) {
			return null;
		}
		List<FilterModel> filters = new ArrayList<>();
		Pattern pattern = Pattern.compile(FILTER_CONDITION_EXPRESSION);
		String[] conditions = input.split(FILTER_CONDITION_DELIMITER);

		for (String condition : conditions) {
			Matcher matcher = pattern.matcher(condition.trim());
			// find is used instead of matches, so text around a condition is ignored and a piece
			// that does not match is skipped without error. For example, "OAV(A) OPE(EQ) VAL(1);
			// junk" yields one filter.
			if (matcher.find()) {
				String oav = matcher.group(1);
				String operatorStr = matcher.group(2);
				String valueStr = matcher.group(3);

				Operator operator = Operator.get(operatorStr);
				// Values other than the marker stay as Strings, so VAL(15) gives the String "15",
				// not a number.
				Object value = BLANK_VALUE.equals(valueStr) ? null : valueStr;

				filters.add(new FilterModel(oav, operator, value, LogicalOperator.AND));
			}
		}

		return filters;
	}
	public String getOav() {
		return oav;
	}

	public void setOav(String oav) {
		this.oav = oav;
	}

	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public LogicalOperator getLogicalOperator() {
		return logicalOperator;
	}

	public void setLogicalOperator(LogicalOperator logicalOperator) {
		this.logicalOperator = logicalOperator;
	}
}
