/*
 * Jackson fills this from discovery JSON. Each annotated field takes the snake_case key named on
 * it, and any other key is ignored rather than failing. The endpoint fields have getters only, so
 * Jackson writes them directly. openIdConnectDiscoveryUrl has no JSON name mapping, so it is bound
 * only from a key of that exact name or through its setter.
 */
package com.telbetix.kokos.auth.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The identity provider's OpenID Connect discovery document, with the address it was read from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OpenIDConnectDiscoveryDTO {
    private String openIdConnectDiscoveryUrl;
    @JsonProperty("authorization_endpoint")
    private String authorizationEndpoint;
    @JsonProperty("token_endpoint")
    private String tokenEndpoint;
    @JsonProperty("userinfo_endpoint")
    private String userinfoEndpoint;
    @JsonProperty("end_session_endpoint")
    private String endSessionEndpoint;
    @JsonProperty("jwks_uri")
    private String jwksUri;
    @JsonProperty("issuer")
    private String issuer;

    public String getOpenIdConnectDiscoveryUrl() { return openIdConnectDiscoveryUrl; }
    public void setOpenIdConnectDiscoveryUrl(String openIdConnectDiscoveryUrl) { this.openIdConnectDiscoveryUrl = openIdConnectDiscoveryUrl; }
    public String getAuthorizationEndpoint() { return authorizationEndpoint; }
    public String getTokenEndpoint() { return tokenEndpoint; }
    public String getUserinfoEndpoint() { return userinfoEndpoint; }
    public String getEndSessionEndpoint() { return endSessionEndpoint; }
    public String getJwksUri() { return jwksUri; }
    public String getIssuer() { return issuer; }
}
