package com.telbetix.kokos.as400proxy.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A user's host session for one app, kept as a hash in the session store.
 */
public class ConnectorSession {
    private static final String SESSION_ID = "sessionId";
    private final Map<String, String> data;

    public ConnectorSession(Map<String, String> data) {
        // The map is copied here and again in toMap, so later changes to the caller's map or to a
        // returned map never reach the session.
        this.data = new LinkedHashMap<>(data);
    }

    public ConnectorSession(String sessionId) {
        // Map.of rejects a null sessionId with a NullPointerException.
        this(Map.of(SESSION_ID, sessionId));
    }

    public String getSessionId() {
        return data.get(SESSION_ID);
    }

    public Map<String, String> toMap() {
        return new LinkedHashMap<>(data);
    }
}
