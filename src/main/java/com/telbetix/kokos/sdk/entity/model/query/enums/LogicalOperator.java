package com.telbetix.kokos.sdk.entity.model.query.enums;

/**
 * The Enum LogicalOperator.
 */
public enum LogicalOperator {

    /**
     * Each constant carries its own spelling as the value, so getValue returns the same text as
     * name().
     */
    AND("AND"),
    OR("OR");

    /** The value. */
    final String value;

    /**
     * Instantiates a new logical operator.
     *
     * @param value the value
     */
    LogicalOperator(String value) {
        this.value = value;
    }

    /**
     * Gets the value.
     *
     * @return the value
     */
    public String getValue() {
        return value;
    }

}
