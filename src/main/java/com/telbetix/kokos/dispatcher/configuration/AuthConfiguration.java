/*
 * Holds the auth section of dispatcher.yaml, with defaults used when keys are absent: auth
 * disabled, non-secure cookies, SameSite Lax, and secrets generated afresh for each instance.
 */
package com.telbetix.kokos.dispatcher.configuration;

import java.security.SecureRandom;
import java.util.Base64;

public class AuthConfiguration {
    private boolean enabled = false;
    /**
     * Without a configured value, every new instance gets a different random secret.
     */
    private String jwtSecret = randomSecret();
    private boolean secureCookie = false;
    private String sameSiteCookie = "Lax";

    /**
     * Minutes; the startup code wraps this with Duration.ofMinutes, so 30 means 30 minutes and the
     * 240 below means 4 hours.
     */
    private int accessTokenDuration = 30;
    private int refreshTokenDuration = 240;
    private String apiKeySecret = randomSecret();

    private DefaultUserConfiguration defaultUser = new DefaultUserConfiguration();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getJwtSecret() {
        return jwtSecret;
    }

    public void setJwtSecret(String jwtSecret) {
        this.jwtSecret = jwtSecret;
    }

    /**
     * Boxes the primitive field, so the returned value is never null.
     */
    public Boolean getSecureCookie() {
        return secureCookie;
    }

    public void setSecureCookie(Boolean secureCookie) {
        this.secureCookie = secureCookie;
    }

    public String getSameSiteCookie() {
        return sameSiteCookie;
    }

    public void setSameSiteCookie(String sameSiteCookie) {
        this.sameSiteCookie = sameSiteCookie;
    }

    public int getAccessTokenDuration() {
        return accessTokenDuration;
    }

    public void setAccessTokenDuration(int accessTokenDuration) {
        this.accessTokenDuration = accessTokenDuration;
    }

    public int getRefreshTokenDuration() {
        return refreshTokenDuration;
    }

    public void setRefreshTokenDuration(int refreshTokenDuration) {
        this.refreshTokenDuration = refreshTokenDuration;
    }

    public String getApiKeySecret() {
        return apiKeySecret;
    }

    public void setApiKeySecret(String apiKeySecret) {
        this.apiKeySecret = apiKeySecret;
    }

    public DefaultUserConfiguration getDefaultUser() {
        return defaultUser;
    }

    public void setDefaultUser(DefaultUserConfiguration defaultUser) {
        this.defaultUser = defaultUser;
    }

    /**
     * 32 random bytes, Base64-encoded into a 44-character string that ends in one padding
     * character.
     */
    private static String randomSecret() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }
}
