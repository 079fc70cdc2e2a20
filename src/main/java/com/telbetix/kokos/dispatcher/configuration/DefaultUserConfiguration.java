package com.telbetix.kokos.dispatcher.configuration;

/**
 * The user created at the first start when authentication is on; blank values create none.
 */
public class DefaultUserConfiguration {
    /**
     * Empty strings rather than null, so the first written file holds blank keys that can be
     * filled in.
     */
    private String username = "";
    private String password = "";

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
