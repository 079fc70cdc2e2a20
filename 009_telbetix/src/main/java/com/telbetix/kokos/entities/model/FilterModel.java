/*
 * Turns raw filter strings into typed filters for entity selection. fromRawFilters resolves each
 * RawFilterModel's operator code and logical operator through the nested enums, checks that the
 * OAV exists in the entity definition, and passes the value text to
 * EntityConverterManager.stringToValue along with that OAV's definition. List operators split the
 * value into several converted items, and BLANK_VALUE stands for an empty string in place of a
 * converted value.
 */
package com.telbetix.kokos.entities.model;

import com.telbetix.kokos.entities.converter.EntityConverterManager;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Filter model for entity selection input
 * `<OAV>,<OPERATOR>,<VALUE>`<br>
 */
public class FilterModel {

    /**
     * Marker that fromRawFilters turns into "" without conversion, both for a single value and for
     * each list item.
     */
    public static final String BLANK_VALUE = "*NONE";

    /**
     * Each constant accepts a symbolic form, an alphanumeric code, or both; the list operators
     * have only a code.
     */
    public enum Operator {
        greaterThan(">", "GT"),
        greaterOrEquals(">=", "GE"),
        lessThan("<", "LT"),
        lessOrEquals("<=", "LE"),
        notEquals("<>", "NE"),
        equals("=", "EQ"),
        inlist("LS"),
        outOfList("LN"),
        contains("SC"),
        notContains("NS"),
        startsWith("BG"),
        endsWith("ED");

        final List<String> values;

        Operator(String... values) {
            this.values = Arrays.asList(values);
        }

        /**
         * The input is upper-cased before lookup, so "ge", "GE" and ">=" all resolve to
         * greaterOrEquals; uppercasing leaves the symbols unchanged.
         */
        public static Operator get(String value) throws Exception {
            for (Operator op : Operator.values()) {
                if (op.values.contains(value.toUpperCase())) {
                    return op;
                }
            }
            throw new Exception("Operator " + value + " not supported. Operators supported: " + getOperatorSupportedAsString());
        }

        /**
         * Produces text such as "([>, GT] - greaterThan), ([>=, GE] - greaterOrEquals)…", with the
         * final ", " cut off.
         */
        static String getOperatorSupportedAsString() {
            StringBuilder sb = new StringBuilder();
            for (Operator op : Operator.values()) {
                sb.append(String.format("(%s - %s), ", op.values, op.name()));
            }
            return sb.substring(0, sb.length() - 2);
        }

        /**
         * Returns the first accepted form, which is the symbol when one exists; for inlist it is
         * "LS".
         */
        public String getRawValue() {
            return this.values.getFirst();
        }

        /**
         * Returns the code when a constant has both forms, otherwise the single form; for example,
         * equals gives "EQ" and contains gives "SC".
         */
        public String getAlphanumericValue() {
            if (this.values.size() > 1) {
                return this.values.get(1);
            }
            return this.getRawValue();
        }
    }
    
    public enum LogicalOperator {
        AND("AND"),
        OR("OR");

        final String value;

        LogicalOperator(String value) {
            this.value = value;
        }

        /**
         * Matches ignoring case, so "or" resolves to OR.
         */
        public static LogicalOperator getByValue(String value) throws Exception {
            for (LogicalOperator op : values()) {
                if (op.value.equalsIgnoreCase(value)) {
                    return op;
                }
            }
            throw new Exception(String.format("Operator %s not supported", value));
        }

        public String getValue() {
            return this.value;
        }
    }

    private String oav;
    private Operator operator;
    private Object value;
    /**
     * Filters default to AND when no logical operator is set.
     */
    private LogicalOperator logicalOperator = LogicalOperator.AND;
    
    public static List<FilterModel> fromRawFilters(EntityDefinition def, List<RawFilterModel> rawFilters) throws Exception {
        List<FilterModel> filters = new ArrayList<>();
        for (RawFilterModel rawFilter : rawFilters) {
            // Raw filters with an empty value are skipped entirely and produce no FilterModel.
            if (!rawFilter.getValue().isEmpty()) {
                FilterModel fm = new FilterModel();
                fm.setOav(rawFilter.getOav());
                // The operator and logical operator are resolved before the OAV check, so a bad
                // operator is reported even when the OAV name is also unknown.
                fm.setOperator(Operator.get(rawFilter.getOperator()));
                fm.setLogicalOperator(LogicalOperator.getByValue(rawFilter.getLogicalOperator()));
                if (!def.getOavs().containsKey(fm.getOav())) {
                    throw new Exception("Unable to find OAV: "+fm.getOav());
                }
                if (fm.getOperator().equals(Operator.inlist) || fm.getOperator().equals(Operator.outOfList)) {
                    List<Object> list = new ArrayList<>();
                    // Semicolons take priority as separators: "A;B,C" splits into "A" and "B,C",
                    // while "A,B" splits into "A" and "B".
                    String[] values = rawFilter.getValue().contains(";") ? rawFilter.getValue().split(";") : rawFilter.getValue().split(",");
                    for (String value : values) {
                        if (value.equals(FilterModel.BLANK_VALUE)) {
                            list.add("");
                        }
                        else {
                            list.add(EntityConverterManager.stringToValue(def.getOavs().get(fm.getOav()), value));
                        }
                    }
                    fm.setValue(list);
                } else {
                    if (rawFilter.getValue().equals(FilterModel.BLANK_VALUE)) {
                        fm.setValue("");
                    } else {
                        fm.setValue(EntityConverterManager.stringToValue(def.getOavs().get(fm.getOav()), rawFilter.getValue()));
                    }
                }
                
                filters.add(fm);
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
