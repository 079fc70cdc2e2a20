/*
 * Holds one app's authentication block as bound by Jackson, which AppsConfigurationManager copies
 * field by field into an AppAuthentication. Some keys differ from the field names: the YAML uses
 * public and username.
 */
package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AppAuthenticationConfiguration {
    
    /**
     * Bound to the key public and exposed through isPublic() and setPublic().
     */
    @JsonProperty("public")
    private boolean isPublic;

    @JsonProperty("envKey")
    private boolean envKey;

    @JsonProperty("username")
    private String user;

    @JsonProperty("password")
    private String password;

    /**
     * This is null when the key is absent, and the manager then sets no custom authentication.
     */
    @JsonProperty("customAuthentication")
    private AppCustomAuthenticationConfiguration customAuthentication;
    
    public void setCustomAuthentication(AppCustomAuthenticationConfiguration customAuthentication) {
        this.customAuthentication = customAuthentication;
    }
    
    public AppCustomAuthenticationConfiguration getCustomAuthentication() {
        return customAuthentication;
    }
    
    public String getPassword() {
        return password;
    }

    public String getUser() {
        return user;
    }
    
    public boolean isPublic() {
        return isPublic;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUser(String user) {
        this.user = user;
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

}
