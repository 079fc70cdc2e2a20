package com.telbetix.kokos.sdk.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the update protocol's INPUT: an AFTER entry and an optional BEFORE entry, each a bracketed
 * key/value list, e.g. "BEFORE(I/01(A) I/02(x)) AFTER(I/01(A) I/02(y))".
 */
public final class UpdatePayloadUtils {

    private static final String BEFORE = "BEFORE";
    private static final String AFTER = "AFTER";

    private UpdatePayloadUtils() {
    }

    public static UpdatePayload parseUpdateString(String input) {
        Map<String, String> entries = RegexManager.parseKeyValueBetweenBrackets(input);
        String after = entries.get(AFTER);
        String before = entries.get(BEFORE);
        return new UpdatePayload(before == null ? null : RegexManager.parseKeyValueBetweenBrackets(before),
                after == null ? new HashMap<>() : RegexManager.parseKeyValueBetweenBrackets(after));
    }
}
