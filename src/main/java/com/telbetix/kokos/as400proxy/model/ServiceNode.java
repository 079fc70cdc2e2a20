/*
 * Immutable pair of separators read from an answer's Service element. Both are kept as the strings
 * given, with no check, so either may be null.
 */
package com.telbetix.kokos.as400proxy.model;

/**
 * The Service element of an answer: its number separators.
 */
public class ServiceNode {
    private final String decimalSeparator;
    private final String groupingSeparator;

    public ServiceNode(String decimalSeparator, String groupingSeparator) {
        this.decimalSeparator = decimalSeparator;
        this.groupingSeparator = groupingSeparator;
    }

    public String getDecimalSeparator() {
        return decimalSeparator;
    }

    public String getGroupingSeparator() {
        return groupingSeparator;
    }
}
