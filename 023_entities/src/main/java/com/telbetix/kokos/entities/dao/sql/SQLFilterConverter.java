/*
 * Turns a list of filter models into one SQL condition string for an entity slice. Each filter's
 * OAV is looked up in the slice definition to get its column name, data type and optional filter
 * adapter. The value is then rendered as a quoted string, a checked numeric literal or a
 * comma-separated list, depending on the operator. The adapter's format strings may wrap the
 * column and the value before both fill the operator's format. The conditions are finally joined
 * with the AND or OR carried by the filters themselves.
 */
package com.telbetix.kokos.entities.dao.sql;

import com.telbetix.kokos.entities.dao.FilterConverter;
import com.telbetix.kokos.entities.model.definition.WanderlustEntityOavDefinition;
import com.telbetix.kokos.entities.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.model.DataTypeDefinition;
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.enums.LogicalOperator;
import com.telbetix.kokos.sdk.entity.model.query.enums.Operator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLFilterConverter extends FilterConverter<String> {

	/**
	 * Each comparison operator maps to a two-slot format: the column fills the first %s and the
	 * rendered value the second. contains, startsWith and endsWith share the same LIKE form,
	 * because the wildcards are put into the value in convert rather than into the format.
	 */
	static final Map<Operator, String> formatsDictionary;
	/**
	 * Gives the SQL keyword placed between two consecutive conditions when they are joined at the
	 * end of convert.
	 */
	static final Map<LogicalOperator, String> logicalOperatorDictionary;

	static {
		formatsDictionary = new HashMap<>();
		formatsDictionary.put(Operator.equals, "%s=%s");
		formatsDictionary.put(Operator.greaterOrEquals, "%s>=%s");
		formatsDictionary.put(Operator.greaterThan, "%s>%s");
		formatsDictionary.put(Operator.lessOrEquals, "%s<=%s");
		formatsDictionary.put(Operator.lessThan, "%s<%s");
		formatsDictionary.put(Operator.notEquals, "%s!=%s");
		formatsDictionary.put(Operator.contains, "%s LIKE %s");
		formatsDictionary.put(Operator.notContains, "%s NOT LIKE %s");
		formatsDictionary.put(Operator.startsWith, "%s LIKE %s");
		formatsDictionary.put(Operator.endsWith, "%s LIKE %s");
		formatsDictionary.put(Operator.inlist, "%s IN (%s)");
		formatsDictionary.put(Operator.outOfList, "%s NOT IN (%s)");

		logicalOperatorDictionary = new HashMap<>();
		logicalOperatorDictionary.put(LogicalOperator.AND, "AND");
		logicalOperatorDictionary.put(LogicalOperator.OR, "OR");
	}

	@Override
	public String convert(WanderlustEntitySliceDefinition def, List<FilterModel> filters) throws Exception {
		List<String> sqlFilters = new ArrayList<>();
		// Any unknown OAV throws and aborts the whole conversion, so no partial condition string
		// is ever returned.
		for (FilterModel f : filters) {
			if (!def.getOavs().containsKey(f.getOav())) {
				throw new Exception("Unable to find OAV: " + f.getOav());
			}
			WanderlustEntityOavDefinition oavDef = def.getOavs().get(f.getOav());
			DataTypeDefinition type = oavDef.getDataType();
			// The column name is wrapped in double quotes so it is used as a quoted SQL
			// identifier.
			String columnName = "\"" + oavDef.getMapping().asColumnField().getColumnName() + "\"";
			Object filterValue = f.getValue();

			// Both adapter flags require a non-null adapter and a non-blank function, so an empty
			// function string counts as no function at all.
			boolean hasColumnCustomFilter = oavDef.getFilterAdapter() != null
					&& oavDef.getFilterAdapter().getFieldFunction() != null
					&& !oavDef.getFilterAdapter().getFieldFunction().isBlank();
			boolean hasFieldCustomFilter = oavDef.getFilterAdapter() != null
					&& oavDef.getFilterAdapter().getFieldValueFunction() != null
					&& !oavDef.getFilterAdapter().getFieldValueFunction().isBlank();
			if (hasColumnCustomFilter) {
				// The field function is a format string whose %s receives the already quoted
				// column name.
				columnName = String.format(oavDef.getFilterAdapter().getFieldFunction(), columnName);
			}

			String sqlFilter = null;
			switch (f.getOperator()) {
				case contains: {
					// The LIKE-based operators reject numeric types before any value is built, so
					// the exception is thrown even for values that look like text.
					if (type.isNumeric()) {
						throw new UnsupportedOperationException("Contains filter isn't supported with numbers");
					}

					// A value of ab becomes '%ab%', which matches ab anywhere in the column.
					sqlFilter = addQuote("%" + filterValue + "%");
					break;
				}
				case notContains: {
					if (type.isNumeric()) {
						throw new UnsupportedOperationException("Not Contains filter isn't supported with numbers");
					}

					sqlFilter = addQuote("%" + filterValue + "%");
					break;
				}
				case startsWith: {
					if (type.isNumeric()) {
						throw new UnsupportedOperationException("Starts with filter isn't supported with numbers");
					}

					sqlFilter = addQuote(filterValue + "%");
					break;
				}
				case endsWith: {
					if (type.isNumeric()) {
						throw new UnsupportedOperationException("Ends with filter isn't supported with numbers");
					}

					sqlFilter = addQuote("%" + filterValue);
					break;
				}
				case equals:
				case notEquals:
				case greaterOrEquals:
				case greaterThan:
				case lessOrEquals:
				case lessThan: {
					// A numeric value 10 with greaterThan on column price ends as "price">10. A
					// text value x with equals ends as "price"='x'.
					sqlFilter = type.isNumeric() ? toNumericLiteral(filterValue) : addQuote(filterValue.toString());
					break;
				}
				case inlist:
				case outOfList: {
					// For these operators the value must be a List; each element is rendered on
					// its own.
					List<Object> listValues = (List<Object>) filterValue;
					StringBuilder listFlt = new StringBuilder();
					for (int i = 0; i < listValues.size(); i++) {
						Object el = listValues.get(i);
						// A comma goes before every element except the first, so [1, 2] renders as
						// 1,2.
						if (i != 0) {
							listFlt.append(",");
						}

						// list values get the value function applied one by one
						if (hasFieldCustomFilter) {
							if (type.isNumeric()) {
								listFlt.append(String
									.format(oavDef.getFilterAdapter().getFieldValueFunction(), toNumericLiteral(el)));
							} else {
								listFlt.append(String
									.format(oavDef.getFilterAdapter().getFieldValueFunction(), addQuote(el.toString())));
							}
						} else {
							if (type.isNumeric()) {
								listFlt.append(toNumericLiteral(el));
							} else {
								listFlt.append(addQuote(el.toString()));
							}
						}

					}
					sqlFilter = listFlt.toString();
					break;
				}
				default:
			}

			// The value function wraps the whole rendered value only for non-list operators. List
			// operators are excluded because their elements were already wrapped one by one, and
			// wrapping again would enclose the entire list a second time.
			if (sqlFilter != null
					&& (oavDef.getFilterAdapter() != null)
					&& (oavDef.getFilterAdapter().getFieldValueFunction() != null)
					&& !oavDef.getFilterAdapter().getFieldValueFunction().isBlank()
					&& !f.getOperator().equals(Operator.inlist)
					&& !f.getOperator().equals(Operator.outOfList)) {
				sqlFilter = String.format(oavDef.getFilterAdapter().getFieldValueFunction(), sqlFilter);
			}
			// The operator's format now receives the possibly wrapped column and value, for
			// example "name" NOT LIKE '%ab%'.
			sqlFilter = String.format(formatsDictionary.get(f.getOperator()), columnName, sqlFilter);
			sqlFilters.add(sqlFilter);
		}

		StringBuilder sqlQuery = new StringBuilder();
		// The logical operator of filter i goes between conditions i and i+1, so the last filter's
		// operator is never read. Three filters carrying AND and OR give "a AND b OR c", and an
		// empty filter list gives an empty string.
		for (int i = 0; i < sqlFilters.size(); i++) {
			sqlQuery.append(sqlFilters.get(i));
			if (i < sqlFilters.size() - 1) {
				sqlQuery
					.append(" ")
					.append(logicalOperatorDictionary.get(filters.get(i).getLogicalOperator()))
					.append(" ");
			}
		}

		return sqlQuery.toString();
	}

	/**
	 * Parses the trimmed text with BigDecimal only to validate it, then returns the text itself.
	 * For example, " 1e3 " becomes 1e3, while a null value becomes "null", fails to parse and ends
	 * as IllegalArgumentException.
	 */
	private String toNumericLiteral(Object value) {
		String text = String.valueOf(value).trim();
		try {
			new BigDecimal(text);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid numeric filter value: " + value);
		}
		return text;
	}

	/**
	 * O'Brien renders as 'O''Brien'.
	 */
	private String addQuote(String value) {
		// single quotes are doubled so the value stays inside the SQL literal
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

}
