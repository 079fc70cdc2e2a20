/*
 * Force-member-read choices, each keyed by a short code string.
 */
package com.telbetix.kokos.copy.g90;

import java.util.Arrays;

public enum G90OptionForceMbrRead {

    USRSPC_OR_MEMBER(""),
    MEMBER("1"),
    USRSPC_COMPILED("2");

    private final String value;

    G90OptionForceMbrRead(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Looks up by code, not by constant name: "" gives USRSPC_OR_MEMBER and "1" gives MEMBER,
     * while an unknown code or null gives null.
     */
    public static G90OptionForceMbrRead nameOf(String name) {

        return Arrays.stream(G90OptionForceMbrRead.values()).filter(v -> v.value.equals(name)).findFirst().orElse(null);
    }
}
