package com.telbetix.kokos.sdk.util;

import java.util.Map;

/**
 * The values of an updated row: after the change and, when the client sent them, before it.
 */
public class UpdatePayload {

    private final Map<String, String> before;
    private final Map<String, String> after;

    /**
     * Both maps are kept as passed, so later changes to them show through the getters.
     */
    public UpdatePayload(Map<String, String> before, Map<String, String> after) {
        this.before = before;
        this.after = after;
    }

    /** Null when the update carries no BEFORE. */
    public Map<String, String> getBefore() {
        return before;
    }

    public Map<String, String> getAfter() {
        return after;
    }
}
