/*
 * Holds, as mutable fields, the identity of the user a FUN runs for: session, user name, app,
 * device, environment, an optional expiry, and a string map of extra properties. Accessors read or
 * replace the fields directly.
 */
package com.telbetix.kokos.sdk.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The user a FUN runs for: session, name, app, device, environment, session expiry and the extra
 * properties of its authentication.
 */
public class KokosUser {

    private String sessionId;
    private String username;
    private String app;
    private String device;
    private String environment;
    /**
     * Boxed Long, so null means no expiry is set; this class does not fix its unit.
     */
    private Long expiresAt;
    /**
     * Starts as an empty map, so getProperties returns null only after setProperties is given
     * null; the setter stores the given map itself.
     */
    private Map<String, String> properties = new HashMap<>();

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public Long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(Long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
