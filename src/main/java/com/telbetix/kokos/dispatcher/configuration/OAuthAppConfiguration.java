/*
 * Holds the name, client id and client secret of one OAuth app as mutable bean properties. The
 * no-argument constructor and setters fill it from dispatcher.yaml. Unset properties stay null,
 * unlike DefaultUserConfiguration's empty-string defaults.
 */
package com.telbetix.kokos.dispatcher.configuration;

/**
 * An OAuth client app or identity provider as written in dispatcher.yaml.
 */
public class OAuthAppConfiguration {
    private String name;
    private String clientId;
    private String clientSecret;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }
    public String getClientSecret() { return clientSecret; }
    public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }
}
