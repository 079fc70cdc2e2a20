package com.telbetix.jardis.jariko.commons;

import java.util.Map;

/**
 * What the program hosting Jardis answers when a language session starts: a message for the user
 * (shown when not blank) and data about the host, reported in the session info.
 */
public class OnStartLspSessionResult {
    private final String message;
    private final Map<String, Object> data;

    /**
     * Both values are stored as given, with no copy or null check, so a null message or map
     * reaches the getters unchanged.
     */
    public OnStartLspSessionResult(String message, Map<String, Object> data) {
        this.message = message;
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
