package com.telbetix.kokos.sdk.util;

/**
 * Fills a FUN template (see FunHelper) with its arguments, in order.
 */
public class FunBuilder {

    public static String buildAsString(String template, Object... args) {
        return String.format(template, args);
    }

    private FunBuilder() {
    }
}
