package com.telbetix.kokos.sdk.util;

import java.util.Map;

/**
 * Reads the INPUT of an update FUN: AFTER(field(value) ...) and an optional BEFORE(...), each a
 * list of field(value) pairs.
 */
public class UpdatePayloadUtils {

    private static final String BEFORE = "BEFORE";
    private static final String AFTER = "AFTER";

    public static UpdatePayload parseUpdateString(String input) {
        Map<String, String> parts = RegexManager.parseKeyValueBetweenBrackets(input);
        // A missing AFTER is parsed as an empty string, never as null.
        Map<String, String> after = RegexManager.parseKeyValueBetweenBrackets(parts.getOrDefault(AFTER, ""));
        String before = parts.get(BEFORE);
        // An absent BEFORE stays null, which keeps it apart from a BEFORE that is present but
        // empty.
        return new UpdatePayload(before != null ? RegexManager.parseKeyValueBetweenBrackets(before) : null, after);
    }
}
