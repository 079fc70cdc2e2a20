/*
 * Builds an SQL WHERE condition from a list of filters and collects the bound values in a list
 * that keeps growing across convert calls on the same instance, so one instance serves one
 * statement. Each filter's OAV supplies the double-quoted column name from its column mapping and
 * the data type that decides how its values are converted.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.relationaldb;

import com.telbetix.kokos.sdk.entity.model.DataTypeDefinition;
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.enums.LogicalOperator;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.OavFilterDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceOavDefinition;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns the filters on a slice into one SQL condition whose values are parameters ("?"), in the
 * order of getParameters(). Each filter is joined to the next by its logical operator; an OAV the
 * slice doesn't hold fails. A filter adapter wraps the column (fieldFunction, e.g. "UPPER(%s)")
 * and each value (fieldValueFunction).
 */
public class SQLFilterConverter {

    /**
     * SQL templates keyed by filter operator name; the first %s takes the column, the second the
     * placeholder or placeholders, while the LIKE patterns themselves go into the parameters.
     */
    private static final Map<String, String> FORMATS = Map.ofEntries(
            Map.entry("equals", "%s=%s"), Map.entry("notEquals", "%s<>%s"),
            Map.entry("greaterThan", "%s>%s"), Map.entry("greaterOrEquals", "%s>=%s"),
            Map.entry("lessThan", "%s<%s"), Map.entry("lessOrEquals", "%s<=%s"),
            Map.entry("contains", "%s LIKE %s"), Map.entry("notContains", "%s NOT LIKE %s"),
            Map.entry("startsWith", "%s LIKE %s"), Map.entry("endsWith", "%s LIKE %s"),
            Map.entry("inlist", "%s IN (%s)"), Map.entry("outOfList", "%s NOT IN (%s)"));

    private final List<Object> parameters = new ArrayList<>();

    public String convert(WanderlustEntitySliceDefinition def, List<FilterModel> filters) throws Exception {
        StringBuilder sql = new StringBuilder();
        // Filters are joined in list order with no parentheses, so SQL's AND-before-OR precedence
        // applies; for example a OR b AND c groups as a OR (b AND c).
        for (int i = 0; i < filters.size(); i++) {
            FilterModel filter = filters.get(i);
            WanderlustEntitySliceOavDefinition oav = def.getOavs().get(filter.getOav());
            if (oav == null) {
                throw new Exception("Unable to find OAV: " + filter.getOav());
            }
            DataTypeDefinition type = oav.getEntityOavDefinition().getDataType();
            OavFilterDefinition adapter = oav.getFilterAdapter();
            // Double quotes make the column a quoted identifier; with the field function
            // "UPPER(%s)" a column NAME becomes UPPER("NAME").
            String column = '"' + ((ColumnFieldDefinitionWanderlustEntityOav) oav.getMapping()).getColumnName() + '"';
            if (adapter != null && adapter.getFieldFunction() != null && !adapter.getFieldFunction().isBlank()) {
                column = String.format(adapter.getFieldFunction(), column);
            }
            String placeholder = adapter != null && adapter.getFieldValueFunction() != null && !adapter.getFieldValueFunction().isBlank()
                    ? String.format(adapter.getFieldValueFunction(), "?") : "?";
            String operator = filter.getOperator().name();
            String values;
            switch (filter.getOperator()) {
                case contains, notContains, startsWith, endsWith -> {
                    if (type.isNumeric()) {
                        throw new UnsupportedOperationException(operator + " filter isn't supported with numbers");
                    }
                    // The wildcards go around the value: contains "ab" binds "%ab%", startsWith
                    // binds "ab%" and endsWith binds "%ab", each against a single placeholder.
                    String prefix = operator.equals("startsWith") ? "" : "%";
                    String suffix = operator.equals("endsWith") ? "" : "%";
                    parameters.add(prefix + filter.getValue() + suffix);
                    values = placeholder;
                }
                case inlist, outOfList -> {
                    List<String> placeholders = new ArrayList<>();
                    // One parameter and one placeholder per list element, so inlist [1, 2] on a
                    // numeric OAV with column AGE gives "AGE" IN (?,?) bound to BigDecimal 1 and
                    // 2.
                    for (Object element : (List<?>) filter.getValue()) {
                        parameters.add(parameter(type, element));
                        placeholders.add(placeholder);
                    }
                    values = String.join(",", placeholders);
                }
                default -> {
                    parameters.add(parameter(type, filter.getValue()));
                    values = placeholder;
                }
            }
            sql.append(String.format(FORMATS.get(operator), column, values));
            if (i < filters.size() - 1) {
                // Each filter's logical operator links it to the following filter, so the last
                // filter's operator is ignored; anything but OR gives AND.
                sql.append(filter.getLogicalOperator() == LogicalOperator.OR ? " OR " : " AND ");
            }
        }
        return sql.toString();
    }

    public List<Object> getParameters() {
        return parameters;
    }

    /**
     * Converts a value to its JDBC parameter. Numerics become a BigDecimal from the trimmed text
     * (" 12.50 " gives 12.50), and booleans are true only for text equal to "true" ignoring case.
     * Dates pass unchanged, everything else becomes text, and null stays null.
     */
    private static Object parameter(DataTypeDefinition type, Object value) {
        if (value == null) {
            return null;
        }
        if (type.isNumeric()) {
            return new BigDecimal(value.toString().trim());
        }
        if (type == DataTypeDefinition.BOOLEAN) {
            return Boolean.valueOf(value.toString());
        }
        return value instanceof java.util.Date ? value : value.toString();
    }
}
