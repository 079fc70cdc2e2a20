package com.telbetix.kokos.sdk.entity.model.query.enums;

import com.telbetix.kokos.sdk.entity.exception.OperatorNotSupportedException;

import java.util.Arrays;
import java.util.List;

/**
 * The Enum Operator.
 */
public enum Operator {

    // Symbol operators
    greaterThan(">", "GT"),
    /**
     * Every constant lists its symbol first and its two-letter code second; get accepts either
     * form.
     */
    greaterOrEquals(">=", "GE"),
    lessThan("<", "LT"),
    lessOrEquals("<=", "LE"),
    notEquals("<>", "NE"),
    equals("=", "EQ"),

    // List operators
    inlist("LS"),
    outOfList("LN"),

    // Common string operators
    contains("SC"),
    notContains("NS"),
    startsWith("BG"),
    endsWith("ED");

    /** The values. */
    final List<String> values;

    /**
     * Instantiates a new operator.
     *
     * @param values the values
     */
    Operator(String... values) {
        this.values = Arrays.asList(values);
    }

    /**
     * Gets the operator matching the given value.
     *
     * @param value the value
     * @return the operator
     * @throws Exception the exception
     */
    public static Operator get(String value) throws Exception {
        // The first constant whose list holds the upper-cased input wins; a null input throws a
        // NullPointerException before any match.
        for (Operator op : Operator.values()) {
            if (op.values.contains(value.toUpperCase()))
                return op;
        }
        // Unknown input ends in OperatorNotSupportedException, whose message lists every supported
        // form.
        throw new OperatorNotSupportedException(value, getOperatorSupportedAsString());
    }

    /**
     * Gets the operator supported as string.
     *
     * @return the operator supported as string
     */
    static String getOperatorSupportedAsString() {
        StringBuilder sb = new StringBuilder();
        for (Operator op : Operator.values()) {
            // Each entry reads like "([>, GT] - greaterThan), ", built from the list and the
            // constant name.
            sb.append(String.format("(%s - %s), ", op.values, op.name()));
        }
        // Drops the trailing ", " from the last entry; the enum is never empty, so the length is
        // at least two.
        return sb.substring(0, sb.length() - 2);
    }

    /**
     * Gets the raw value.
     *
     * @return the raw value
     */
    public String getRawValue() {
        // Returns the first element, the symbol for symbol operators and the code for the rest.
        return values.getFirst();
    }

}
