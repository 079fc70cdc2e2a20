package com.telbetix.kokos.sdk.util;

/**
 * Builds FUN strings from the templates of FunHelper.
 */
public final class FunBuilder {

    private FunBuilder() {
    }

    /**
     * The template with its placeholders filled in order; a null argument becomes an empty string.
     */
    public static String buildAsString(String template, Object... arguments) {
        // The values are copied so the caller's array is not changed. Without this, String.format
        // would print a null as "null".
        Object[] values = new Object[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            values[i] = arguments[i] == null ? "" : arguments[i];
        }
        return String.format(template, values);
    }
}
