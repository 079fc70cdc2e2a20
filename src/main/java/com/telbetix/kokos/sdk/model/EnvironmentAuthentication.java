/*
 * Holds an environment's login settings as mutable fields that its accessors read and replace
 * directly. Unlike AppAuthentication it has no env-key flag, and its custom login type has no
 * buttons.
 */
package com.telbetix.kokos.sdk.model;

/**
 * Login of an environment: public or not, its user and password, and an optional custom login.
 */
public class EnvironmentAuthentication {

    /**
     * Defaults to false, so a new instance is not public until setPublic(true) is called.
     */
    private boolean isPublic;
    private String user;
    private String password;
    private EnvironmentCustomAuthentication customAuthentication;

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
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

    public EnvironmentCustomAuthentication getCustomAuthentication() {
        return customAuthentication;
    }

    public void setCustomAuthentication(EnvironmentCustomAuthentication customAuthentication) {
        this.customAuthentication = customAuthentication;
    }
}
