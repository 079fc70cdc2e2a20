/*
 * Turns a list of filter models into one SQL boolean expression for a WHERE clause, with every
 * value written inline as a literal. For each filter it finds the attribute's column, wraps it in
 * the attribute's field function when one is set, formats the value by operator and data type,
 * wraps that in the field value function when one is set, and places both in the operator's
 * pattern. The pieces are then joined left to right, each filter's logical operator linking it to
 * the next filter.
 */
package com.telbetix.kokos.entities.dao.sql;

import com.telbetix.kokos.entities.dao.FilterConverter;
import com.telbetix.kokos.entities.model.FilterModel;
import com.telbetix.kokos.entities.model.definition.DataTypeDefinition;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLFilterConverter extends FilterConverter<String> {

    /**
     * First %s is the column expression, second the formatted value; contains, startsWith and
     * endsWith all use LIKE and differ only in where the value text gets its % wildcards.
     */
    static final Map<FilterModel.Operator, String> formatsDictionary = new HashMap<>();
    static final Map<FilterModel.LogicalOperator, String> logicalOperatorDictionary;

    static  {
        formatsDictionary.put(FilterModel.Operator.equals, "%s=%s");
        formatsDictionary.put(FilterModel.Operator.greaterOrEquals,"%s>=%s");
        formatsDictionary.put(FilterModel.Operator.greaterThan, "%s>%s");
        formatsDictionary.put(FilterModel.Operator.lessOrEquals, "%s<=%s");
        formatsDictionary.put(FilterModel.Operator.lessThan, "%s<%s");
        formatsDictionary.put(FilterModel.Operator.notEquals, "%s!=%s");
        formatsDictionary.put(FilterModel.Operator.contains, "%s LIKE %s");
        formatsDictionary.put(FilterModel.Operator.notContains, "%s NOT LIKE %s");
        formatsDictionary.put(FilterModel.Operator.startsWith, "%s LIKE %s");
        formatsDictionary.put(FilterModel.Operator.endsWith, "%s LIKE %s");
        formatsDictionary.put(FilterModel.Operator.inlist, "%s IN (%s)");
        formatsDictionary.put(FilterModel.Operator.outOfList, "%s NOT IN (%s)");

        logicalOperatorDictionary = new HashMap<>();
        logicalOperatorDictionary.put(FilterModel.LogicalOperator.AND, "AND");
        logicalOperatorDictionary.put(FilterModel.LogicalOperator.OR, "OR");
    }

    @Override
    public String convert(EntitySliceDefinition def, List<FilterModel> filters) throws Exception {
        List<String> sqlFilters = new ArrayList<>();

        for(FilterModel f : filters) {
            // An unknown attribute fails the whole conversion rather than being skipped.
            if(!def.getOavs().containsKey(f.getOav())) {
                throw new Exception("Unable to find OAV: " + f.getOav());
            }
            OavDefinition oavDef = def.getOavs().get(f.getOav());
            DataTypeDefinition type = oavDef.getDataType();
            String columnName = "\"" + oavDef.getMapping().asColumnField().getColumnName() + "\"";
            Object filterValue = f.getValue();
            // Both adapters are format strings with one %s: the first wraps the column, the second
            // wraps the value.
            boolean hasColumnCustomFilter = oavDef.getFilterAdapter() != null && oavDef.getFilterAdapter().getFieldFunction() != null && !oavDef.getFilterAdapter().getFieldFunction().isBlank();
            boolean hasFieldCustomFilter = oavDef.getFilterAdapter() != null && oavDef.getFilterAdapter().getFieldValueFunction() != null && !oavDef.getFilterAdapter().getFieldValueFunction().isBlank();
            if (hasColumnCustomFilter) {
                // With a field function of LOWER(%s), the column "NAME" becomes LOWER("NAME").
                columnName = String.format(oavDef.getFilterAdapter().getFieldFunction(), columnName);
            }
            String sqlFilter = null;

            switch (f.getOperator()) {
                case contains:
                    if (type.isNumeric()) {
                        throw new UnsupportedOperationException("Contains filter isn't supported with numbers");
                    }
                    // A value ab becomes '%ab%', so the LIKE matches ab anywhere in the column.
                    sqlFilter = addQuote("%" + filterValue + "%");
                    break;
                case notContains:
                    if (type.isNumeric()) {
                        throw new UnsupportedOperationException("Not Contains filter isn't supported with numbers");
                    }
                    sqlFilter = addQuote("%" + filterValue + "%");
                    break;
                case startsWith:
                    if (type.isNumeric()) {
                        throw new UnsupportedOperationException("Starts with filter isn't supported with numbers");
                    }
                    sqlFilter = addQuote(filterValue + "%");
                    break;
                case endsWith:
                    if (type.isNumeric()) {
                        throw new UnsupportedOperationException("Ends with filter isn't supported with numbers");
                    }
                    sqlFilter = addQuote("%" + filterValue);
                    break;
                case equals:
                    // Numbers are validated and inlined unquoted, so 5 gives "COL"=5; anything
                    // else is quoted, giving "COL"='5'.
                    sqlFilter = type.isNumeric() ? numericLiteral(filterValue.toString()) : addQuote(filterValue.toString());
                    break;
                case notEquals:
                    sqlFilter = type.isNumeric() ? numericLiteral(filterValue.toString()) : addQuote(filterValue.toString());
                    break;
                case greaterOrEquals:
                    sqlFilter = type.isNumeric() ? numericLiteral(filterValue.toString()) : addQuote(filterValue.toString());
                    break;
                case greaterThan:
                    sqlFilter = type.isNumeric() ? numericLiteral(filterValue.toString()) : addQuote(filterValue.toString());
                    break;
                case lessOrEquals:
                    sqlFilter = type.isNumeric() ? numericLiteral(filterValue.toString()) : addQuote(filterValue.toString());
                    break;
                case lessThan:
                    sqlFilter = type.isNumeric() ? numericLiteral(filterValue.toString()) : addQuote(filterValue.toString());
                    break;
                case inlist:
                case outOfList:
                    // For list operators the value must be a List; each element is formatted on
                    // its own, and the field value function is applied per element.
                    List<Object> listValues = (List<Object>) filterValue;
                    StringBuilder listFlt = new StringBuilder();
                    for (int i = 0; i < listValues.size(); i++) {
                        Object el = listValues.get(i);
                        if (i != 0) {
                            listFlt.append(",");
                        }
                        if (hasFieldCustomFilter){
                            if (type.isNumeric()){
                                listFlt.append(String.format(oavDef.getFilterAdapter().getFieldValueFunction(), numericLiteral(el.toString())));
                            }
                            else   {
                                listFlt.append(String.format(oavDef.getFilterAdapter().getFieldValueFunction(), addQuote(el.toString())));
                            }
                        }
                        else {
                            if (type.isNumeric()) {
                                listFlt.append(numericLiteral(el.toString()));
                            } else {
                                listFlt.append(addQuote(el.toString()));
                            }
                        }
                    }
                    sqlFilter = listFlt.toString();
                    break;
                default:
                    break;
            }
            // For single-value operators the field value function wraps the whole literal; list
            // operators are left out because their elements are already wrapped.
            if (sqlFilter != null && oavDef.getFilterAdapter() != null && oavDef.getFilterAdapter().getFieldValueFunction() != null && !oavDef.getFilterAdapter().getFieldValueFunction().isBlank() &&
                    !f.getOperator().equals(FilterModel.Operator.inlist) && !f.getOperator().equals(FilterModel.Operator.outOfList)) {
                sqlFilter = String.format(oavDef.getFilterAdapter().getFieldValueFunction(), sqlFilter);
            }
            sqlFilter = String.format(formatsDictionary.get(f.getOperator()), columnName, sqlFilter);
            sqlFilters.add(sqlFilter);
        }
        StringBuilder sqlQuery = new StringBuilder();
        // With two filters, the first with AND, the result is "COL_A"=5 AND "COL_B" LIKE '%x%';
        // the last filter's logical operator is never read.
        for (int i = 0; i < sqlFilters.size(); i++) {
            sqlQuery.append(sqlFilters.get(i));
            if (i < sqlFilters.size() - 1) {
                sqlQuery.append(" " + logicalOperatorDictionary.get(filters.get(i).getLogicalOperator()) + " ");
            }
        }
        return sqlQuery.toString();
    }
    private String addQuote(String value) {
        // Single quotes are doubled inside the literal, so it's becomes 'it''s'.
        return "'" + value.replace("'", "''") + "'";
    }

    private String numericLiteral(String value) {
        // Trims and lets BigDecimal reject non-numeric text, so " 7 " yields 7 and "7a" throws
        // NumberFormatException.
        String trimmed = value.trim();
        new BigDecimal(trimmed);
        return trimmed;
    }
}
