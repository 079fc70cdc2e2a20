package com.telbetix.kokos.auth.model;

/**
 * A client app of the dispatcher's OAuth2 provider, or an identity provider the dispatcher signs in
 * with.
 */
public class OAuthApp {
    private String name;
    private String clientId;
    /**
     * Held as plain text and handed back unchanged by its getter.
     */
    private String clientSecret;
    /**
     * No format check is made; any string, or null, is accepted.
     */
    private String redirectUrl;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }
    public String getClientSecret() { return clientSecret; }
    public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }
    public String getRedirectUrl() { return redirectUrl; }
    public void setRedirectUrl(String redirectUrl) { this.redirectUrl = redirectUrl; }
}
