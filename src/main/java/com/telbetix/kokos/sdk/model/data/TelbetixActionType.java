package com.telbetix.kokos.sdk.model.data;

/**
 * What an action does: run its FUN, close the view, refresh it.
 */
public enum TelbetixActionType {
    /**
     * Each value equals its constant's name, so fromString matches the names ignoring case.
     */
    EXECUTE("EXECUTE"), CLOSE("CLOSE"), REFRESH("REFRESH");

    private final String value;

    TelbetixActionType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The type named at the start of the text, before any bracketed parameter ("REFRESH(5)"),
     * ignoring case; null when none matches.
     */
    public static TelbetixActionType fromString(String text) {
        if (text == null) {
            return null;
        }
        // Cuts at the first "(" and trims, so " refresh (5)" gives REFRESH. Text without "(" is
        // matched whole.
        String name = (text.contains("(") ? text.substring(0, text.indexOf('(')) : text).trim();
        for (TelbetixActionType type : values()) {
            if (type.value.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
