/*
 * Holds app settings as two flat string maps, one for app configuration and one for libraries,
 * plus key name constants. DEVELOP_KEY matches the JSON key used by AppDTO, and the RPGLE key is
 * written in dotted form.
 */
package com.telbetix.kokos.sdk.model.dto;

import java.util.Map;

public class PropertiesAppDTO {
    public static final String DEVELOP_KEY = "develop";

    public static final String RPGLE_BASE_PATH_FUN_STATISTICS_KEY = "rpgle.basePathFunStatistic";

    private Map<String, String> appConfigProperties;

    private Map<String, String> libsProperties;

    public PropertiesAppDTO() {
    }

    /**
     * Keeps the caller's maps themselves rather than copies; the no-argument constructor leaves
     * both maps null.
     */
    public PropertiesAppDTO(Map<String, String> appConfigProperties, Map<String, String> libsProperties) {
        this.appConfigProperties = appConfigProperties;
        this.libsProperties = libsProperties;
    }

    public Map<String, String> getAppConfigProperties() {
        return appConfigProperties;
    }

    public void setAppConfigProperties(Map<String, String> appConfigProperties) {
        this.appConfigProperties = appConfigProperties;
    }

    public Map<String, String> getLibsProperties() {
        return libsProperties;
    }

    public void setLibsProperties(Map<String, String> libsProperties) {
        this.libsProperties = libsProperties;
    }
}
