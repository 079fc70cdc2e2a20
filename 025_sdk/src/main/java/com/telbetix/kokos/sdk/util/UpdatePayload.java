package com.telbetix.kokos.sdk.util;

import java.util.Map;

/**
 * The values of a row before and after an edit, by column; before is null when the client sent
 * none.
 */
public class UpdatePayload {

    private final Map<String, String> before;
    private final Map<String, String> after;

    public UpdatePayload(Map<String, String> before, Map<String, String> after) {
        this.before = before;
        this.after = after;
    }

    public Map<String, String> getBefore() {
        return before;
    }

    public Map<String, String> getAfter() {
        return after;
    }
}
