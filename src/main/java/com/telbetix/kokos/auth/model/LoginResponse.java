/*
 * Plain holder with no logic, and every field is null until its setter runs. The properties map
 * and the ScpClo object are stored and returned as the same references, so a caller who changes
 * them after setting them also changes this response.
 */
package com.telbetix.kokos.auth.model;

import com.telbetix.kokos.scpclo.model.ScpClo;

import java.util.Map;

/**
 * The result of a login: the session, its tokens, the user's properties and session variables.
 */
public class LoginResponse {
    private String sessionId;
    private String accessToken;
    private String refreshToken;
    private Map<String, String> properties;
    private ScpClo scpClo;

    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public String getRefreshToken() { return refreshToken; }
    public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }
    public Map<String, String> getProperties() { return properties; }
    public void setProperties(Map<String, String> properties) { this.properties = properties; }
    public ScpClo getScpClo() { return scpClo; }
    public void setScpClo(ScpClo scpClo) { this.scpClo = scpClo; }
}
