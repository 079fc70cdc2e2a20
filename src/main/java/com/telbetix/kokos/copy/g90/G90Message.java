/*
 * Result status: CONT while rows remain, FINE at the end, and NONE, with an empty value, when
 * nothing was loaded.
 */
package com.telbetix.kokos.copy.g90;

public enum G90Message {

    CONT("CONT"),
    FINE("FINE"),
    NONE("");

    private final String value;

    G90Message(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
