/*
 * Turns parsed raw filter rules into typed filter rules and renders typed rules back into a query
 * string. fromRawFilters resolves each rule's operator and logical operator from their text codes,
 * checks the OAV against the entity definition, and converts the value through that OAV's
 * converter, splitting the value into several items for list operators. toFunFilterString then
 * writes the typed rules as OAV/OPE/VAL groups joined by semicolons. The nested enums hold the
 * text codes each operator accepts.
 */
package com.telbetix.kokos.entities.model;

import com.telbetix.kokos.entities.converter.EntityConverterManager;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class FilterModel {
    /**
     * Marker that a raw value can carry to mean an empty string; it bypasses the converter, so
     * "*NONE" becomes "" rather than a typed value.
     */
    public static final String BLANK_VALUE = "*NONE";
    /**
     * Enum that represent logic operators for logic correlation of rules
     */
    public enum LogicalOperator {
        AND("AND"), OR("OR");

        final String value;

        LogicalOperator(String value) {
            this.value = value;
        }

        /**
         * Matching ignores case, so "and" or "Or" resolve; null or any other text raises a checked
         * exception instead of falling back to AND.
         */
        public static LogicalOperator getByValue(String value) throws Exception {
            for (LogicalOperator op : LogicalOperator.values()) {
                if (op.value.equalsIgnoreCase(value)) {
                    return op;
                }
            }

            throw new Exception(String.format("Operator %s not supported", value));
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Enum that represent operators for valorization of rule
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

        /**
         * Codes this operator accepts: the first is its symbol or sole code, and the second, when
         * present, is its two-letter alias.
         */
        final List<String> values;

        Operator(String... values) {
            this.values = Arrays.asList(values);
        }

        public static Operator get(String value) throws Exception {
            for (Operator op : Operator.values()) {
                // The input is upper-cased before matching, so "gt" and "GT" both give
                // greaterThan, while symbols such as ">=" are unaffected.
                if (op.values.contains(value.toUpperCase())) {
                    return op;
                }
            }

            throw new Exception("Operator " + value + " not supported. Operators supported: " + getOperatorSupportedAsString());
        }

        static String getOperatorSupportedAsString() {
            StringBuilder sb = new StringBuilder();
            for (Operator op : Operator.values()) {
                sb.append(String.format("(%s - %s), ", op.values, op.name()));
            }
            // Cuts the trailing ", " left by the last loop pass; the enum has constants, so the
            // buffer always ends with it.
            return sb.substring(0, sb.length() - 2);
        }

        /**
         * This method returns the first value of the operator
         *
         * @return A string containing the first value of the operator
         */
        public String getRawValue() {
            return values.get(0);
        }


        /**
         * This method returns the second value of the operator, if exists
         * otherwise the first value of the operator is returned
         *
         * @return the alphanumeric value of the operator
         */
        public String getAlphanumericValue() {
            // Example: greaterThan gives "GT", while inlist, which has a single code, gives "LS".
            if (this.values.size() > 1)
                return this.values.get(1);
            return getRawValue();
        }
    }

    private String oav;
    private Operator operator;
    private Object value;
    /**
     * Each rule starts as AND; fromRawFilters overwrites this with the value parsed from the raw
     * rule's text.
     */
    private LogicalOperator logicalOperator = LogicalOperator.AND;

    /**
     * Enrichment step : from RawFilterModel to FilterModel
     */
    public static List<FilterModel> fromRawFilters(EntityDefinition def, List<RawFilterModel> filters) throws Exception {
        List<FilterModel> filterModelList = new ArrayList<>();
        for (RawFilterModel rawFilter : filters) {

            // Rules with an empty value are skipped before any operator or OAV check, so a bad
            // operator in such a rule raises nothing.
            if (rawFilter.getValue().isEmpty()) continue;

            FilterModel fm = new FilterModel();
            fm.setOav(rawFilter.getOav());
            fm.setOperator(Operator.get(rawFilter.getOperator()));
            fm.setLogicalOperator(LogicalOperator.getByValue(rawFilter.getLogicalOperator()));

            // The OAV is checked only after both operators parse, so a rule with a bad operator
            // and an unknown OAV reports the operator.
            if (!def.getOavs().containsKey(fm.getOav()))
                throw new Exception("Unable to find OAV: " + fm.getOav());

            if (fm.getOperator().equals(Operator.inlist) || fm.getOperator().equals(Operator.outOfList)) {
                List<Object> list = new ArrayList<>();
                // Semicolons take priority over commas: "A;B,C" gives the items "A" and "B,C",
                // while "A,B" gives "A" and "B".
                String[] values =
                        rawFilter.getValue().contains(";") ? rawFilter.getValue().split(";") : rawFilter.getValue().split(",");

                for (String value : values) {
                    // Within a list, only an item exactly equal to the marker becomes an empty
                    // string; every other item is typed by the OAV's converter.
                    if (value.equals(BLANK_VALUE))
                        list.add("");
                    else
                        list.add(EntityConverterManager.stringToValue(def.getOavs().get(fm.getOav()), value));
                }
                // The value is a List for list operators and a single object otherwise, so readers
                // must check the operator before casting it.
                fm.setValue(list);
            } else {
                if (rawFilter.getValue().equals(BLANK_VALUE))
                    fm.setValue("");
                else
                    fm.setValue(EntityConverterManager.stringToValue(def.getOavs().get(fm.getOav()), rawFilter.getValue()));
            }
            filterModelList.add(fm);
        }

        return filterModelList;
    }

    /**
     * This method reverts list of filter models into query param :
     * "OAV(OAV_COD) OPE(=) VAL(A);OAV(TEST) OPE(>) VAL(2)"
     */
    public static String toFunFilterString(List<FilterModel> filters) {
        // Values print through toString, so a list renders as "[A, B]", and only the operator's
        // first code is written, e.g. ">" for greaterThan; logical operators are left out.
        return filters.stream()
                .map(f -> String.format("OAV(%s) OPE(%s) VAL(%s)",
                        f.getOav(), f.getOperator().getRawValue(), f.getValue()))
                .collect(Collectors.joining(";"));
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
