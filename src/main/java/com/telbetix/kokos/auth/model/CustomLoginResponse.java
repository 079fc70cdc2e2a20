/*
 * Plain holder with no logic. The properties are a java.util.Properties table, the variables an
 * ScpClo and the application user a separate string, and all three are null until set.
 */
package com.telbetix.kokos.auth.model;

import com.telbetix.kokos.scpclo.model.ScpClo;

import java.util.Properties;

/**
 * What an app's custom login service answers: the user's properties and session variables.
 */
public class CustomLoginResponse {
    private String applicationUser;
    private Properties properties;
    private ScpClo variables;

    public String getApplicationUser() { return applicationUser; }
    public void setApplicationUser(String applicationUser) { this.applicationUser = applicationUser; }
    public Properties getProperties() { return properties; }
    public void setProperties(Properties properties) { this.properties = properties; }
    public ScpClo getVariables() { return variables; }
    public void setVariables(ScpClo variables) { this.variables = variables; }
}
