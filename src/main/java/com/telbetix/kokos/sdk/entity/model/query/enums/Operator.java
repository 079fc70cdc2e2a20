/*
 * Maps query operator codes to enum constants: comparison operators carry a symbol and a
 * two-letter code, the others only a two-letter code. Lookup accepts either code.
 */
package com.telbetix.kokos.sdk.entity.model.query.enums;

import com.telbetix.kokos.sdk.entity.exception.OperatorNotSupportedException;

import java.util.Arrays;
import java.util.List;

public enum Operator {

    greaterThan(">", "GT"), greaterOrEquals(">=", "GE"), lessThan("<", "LT"), lessOrEquals("<=", "LE"), notEquals("<>", "NE"), equals("=", "EQ"), inlist("LS"), outOfList("LN"), contains("SC"), notContains("NS"), startsWith("BG"), endsWith("ED");

    final List<String> values;

    Operator(String... values) {
        this.values = Arrays.asList(values);
       }

    public static Operator get(String value) throws Exception {
        for (Operator op : Operator.values()) {
            // Input is upper-cased before matching, so "gt" resolves to greaterThan; a null value
            // throws NullPointerException here.
            if (op.values.contains(value.toUpperCase())) {
                return op;
            }
        }

        throw new OperatorNotSupportedException(value, getOperatorSupportedAsString());
    }

    static String getOperatorSupportedAsString() {
        StringBuilder sb = new StringBuilder();
        for (Operator op : Operator.values()) {
            sb.append(String.format("(%s - %s), ", op.values, op.name()));
        }
        // Drops the trailing ", " left after the last entry.
        return sb.substring(0, sb.length() - 2);
    }

    public String getRawValue() {
        return this.values.getFirst();
    }

    /**
     * greaterThan yields "GT"; inlist has only "LS", so it falls back to the raw value "LS".
     */
    public String getAlphanumericValue() {
        if (this.values.size() > 1) {
            return this.values.get(1);
        }

        return getRawValue();
    }
}
