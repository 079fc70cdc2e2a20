/*
 * Holds user authentication data as two flat string maps, one main and one additional, plus
 * constants that name keys. Both maps are null until they are set.
 */
package com.telbetix.kokos.sdk.model.dto;

import java.util.Map;

public class PropertiesKokosUserDTO {
    /**
     * These constants are only key names. The class itself never reads or checks the maps, so
     * every value, the expiry included, is carried as a plain string.
     */
    public static final String SESSION_ID_KEY = "sessionId";
    public static final String USERNAME_KEY = "username";
    public static final String APP_KEY = "app";
    public static final String DEVICE_KEY = "device";
    public static final String ENV_KEY = "envKey";
    public static final String EXPIRES_AT_KEY = "expiresAt";

    private Map<String, String> authProperties;

    private Map<String, String> authAdditionalProperties;

    public PropertiesKokosUserDTO() {
    }

    public PropertiesKokosUserDTO(Map<String, String> authProperties, Map<String, String> authAdditionalProperties) {
        this.authProperties = authProperties;
        this.authAdditionalProperties = authAdditionalProperties;
    }

    public Map<String, String> getAuthProperties() {
        return authProperties;
    }

    public void setAuthProperties(Map<String, String> authProperties) {
        this.authProperties = authProperties;
    }

    public Map<String, String> getAuthAdditionalProperties() {
        return authAdditionalProperties;
    }

    public void setAuthAdditionalProperties(Map<String, String> authAdditionalProperties) {
        this.authAdditionalProperties = authAdditionalProperties;
    }
}
