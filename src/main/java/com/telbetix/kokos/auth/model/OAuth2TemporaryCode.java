/*
 * Plain holder that pairs an authorization code with the user name, app, client id and properties
 * it was issued for. It does no expiry or validation of its own, every field is null until set,
 * and the properties map is kept by reference.
 */
package com.telbetix.kokos.auth.model;

import java.util.Map;

/**
 * An OAuth2 authorization code and the login it stands for.
 */
public class OAuth2TemporaryCode {
    private String code;
    private String username;
    private String app;
    private String clientId;
    private Map<String, String> properties;

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getApp() { return app; }
    public void setApp(String app) { this.app = app; }
    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }
    public Map<String, String> getProperties() { return properties; }
    public void setProperties(Map<String, String> properties) { this.properties = properties; }
}
