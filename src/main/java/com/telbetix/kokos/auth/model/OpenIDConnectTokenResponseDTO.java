/*
 * Jackson binds the token endpoint's snake_case keys to these fields, skips unknown keys and, with
 * no setters present, writes the fields directly. The two lifetimes are primitive longs,
 * expires_in being in seconds under OAuth2, so a missing key leaves 0 rather than null.
 */
package com.telbetix.kokos.auth.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The identity provider's answer at its token endpoint.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OpenIDConnectTokenResponseDTO {
    @JsonProperty("access_token")
    private String accessToken;
    @JsonProperty("refresh_token")
    private String refreshToken;
    @JsonProperty("id_token")
    private String idToken;
    @JsonProperty("expires_in")
    private long expiresIn;
    @JsonProperty("refresh_expires_in")
    private long refreshExpiresIn;

    public String getAccessToken() { return accessToken; }
    public String getRefreshToken() { return refreshToken; }
    public String getIdToken() { return idToken; }
    public long getExpiresIn() { return expiresIn; }
    public long getRefreshExpiresIn() { return refreshExpiresIn; }
}
