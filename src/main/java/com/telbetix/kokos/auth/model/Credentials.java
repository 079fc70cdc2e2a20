/*
 * Plain holder for one stored user: the name, the "salt:hash" password string, the current API key
 * or null, and an AuthInfo that is never null unless setAuthInfo is given null.
 */
package com.telbetix.kokos.auth.model;

/**
 * A user of the dispatcher's own identity provider, as stored in data_auth.credentials.
 */
public class Credentials {
    private String user;
    private String password;
    private String apiKey;
    private AuthInfo authInfo = new AuthInfo();

    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getApiKey() { return apiKey; }
    public void setApiKey(String apiKey) { this.apiKey = apiKey; }
    public AuthInfo getAuthInfo() { return authInfo; }
    public void setAuthInfo(AuthInfo authInfo) { this.authInfo = authInfo; }
}
