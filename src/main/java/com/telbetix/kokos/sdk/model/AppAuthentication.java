package com.telbetix.kokos.sdk.model;

/**
 * How users of an app log in: a public app needs no login, envKey allows the app key, user and
 * password are the app's fixed credentials, and customAuthentication names a login service.
 */
public class AppAuthentication {

    /**
     * Every flag starts false and every string null, so a new instance is a non-public login with
     * no credentials.
     */
    private boolean isPublic;
    private boolean envKey;
    private String user;
    private String password;
    /**
     * Null until set, unlike the nested objects of App, so readers must check it before use.
     */
    private AppCustomAuthentication customAuthentication;

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean isEnvKey() {
        return envKey;
    }

    public void setEnvKey(boolean envKey) {
        this.envKey = envKey;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public AppCustomAuthentication getCustomAuthentication() {
        return customAuthentication;
    }

    public void setCustomAuthentication(AppCustomAuthentication customAuthentication) {
        this.customAuthentication = customAuthentication;
    }
}
