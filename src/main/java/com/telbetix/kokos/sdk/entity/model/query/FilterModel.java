/*
 * Holds one filter condition (attribute, operator, value, logical link) and converts lists of
 * conditions to and from the text form OAV(a) OPE(o) VAL(v), with conditions separated by ';'.
 * parse reads that text into models whose value stays a String and whose link is AND. toFunSyntax
 * writes the reverse, wrapped in FILTER(...). Both directions share the schema and delimiter
 * constants, so a change to one must be mirrored in the other.
 */
package com.telbetix.kokos.sdk.entity.model.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.entity.model.query.enums.LogicalOperator;
import com.telbetix.kokos.sdk.entity.model.query.enums.Operator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class FilterModel {
    public final static String FILTER = "FILTER";
    /**
     * Each of the three groups runs up to the first ')', so a part containing ')' cannot match,
     * and the parts must be separated by whitespace.
     */
    private static final String FILTER_CONDITION_EXPRESSION = "OAV\\(([^)]+)\\)\\s+OPE\\(([^)]+)\\)\\s+VAL\\(([^)]+)\\)";
    private static final String FILTER_CONDITION_SCHEMA = "OAV(%s) OPE(%s) VAL(%s)";
    private static final String FILTER_CONDITION_DELIMITER = ";";
    private String oav;
    private Operator operator;
    private Object value;
    private LogicalOperator logicalOperator;

    @JsonCreator
    public FilterModel(
            @JsonProperty("oav") String oav,
            @JsonProperty("operator") Operator operator,
            @JsonProperty("value") Object value,
            @JsonProperty("logicalOperator") LogicalOperator logicalOperator) {
        this.oav = oav;
        this.operator = operator;
        this.value = value;
        this.logicalOperator = logicalOperator;
    }

    public FilterModel(String oav, Operator operator, Object value) {
        this.oav = oav;
        this.operator = operator;
        this.value = value;
        this.logicalOperator = LogicalOperator.AND;
    }

    /**
     * Null or empty input yields null rather than an empty list.
     */
    public static List<FilterModel> parse(String input) throws Exception {
        if (input == null || input.isEmpty()) {
            return null;
        }
        List<FilterModel> filters = new ArrayList<>();
        Pattern pattern = Pattern.compile(FILTER_CONDITION_EXPRESSION);

        // find() tolerates text around a condition, and a chunk without a match is skipped
        // silently; e.g. "OAV(a) OPE(x) VAL(1);junk" gives one filter.
        for (String condition : input.split(FILTER_CONDITION_DELIMITER)) {
            Matcher matcher = pattern.matcher(condition.trim());
            if (matcher.find()) {
                String oav = matcher.group(1);
                String operatorStr = matcher.group(2);
                String valueStr = matcher.group(3);
                Operator o = Operator.get(operatorStr);
                // The value is kept as the matched String, whatever type it had when the model was
                // written.
                filters.add(new FilterModel(oav, o, valueStr, LogicalOperator.AND));
            }
        }
        return filters;
    }

    public static String toFunSyntax(List<FilterModel> filters) {
        if (filters == null || filters.isEmpty()) {
            return "";
        }

        // Produces e.g. FILTER(OAV(a) OPE(x) VAL(1);OAV(b) OPE(y) VAL(2)); the value is written by
        // its string form and the logical operator is not written.
        String filterStrings = filters.stream()
                .map(f -> FILTER_CONDITION_SCHEMA.formatted(f.getOav(), f.operator.getRawValue(), f.value))
                .collect(Collectors.joining(FILTER_CONDITION_DELIMITER, FILTER + "(", ")"));
        return filterStrings;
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
