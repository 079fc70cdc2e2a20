/*
 * Groups flat properties under the same three areas as ExecutionContextDTO: user, app and batch.
 * Unlike that class it has no JSON annotations and no defaults, so every field is null after the
 * no-argument constructor until it is set.
 */
package com.telbetix.kokos.sdk.model.dto;

import java.util.Map;

public class PropertiesExecutionContextDTO {
    private PropertiesKokosUserDTO userProperties;
    private PropertiesAppDTO appProperties;
    private Map<String, String> batchProperties;

    public PropertiesExecutionContextDTO() {
    }

    /**
     * Stores the given objects and the map by reference, so later changes made by the caller show
     * through the getters.
     */
    public PropertiesExecutionContextDTO(PropertiesKokosUserDTO userProperties, PropertiesAppDTO appProperties, Map<String, String> batchProperties) {
        this.userProperties = userProperties;
        this.appProperties = appProperties;
        this.batchProperties = batchProperties;
    }

    public PropertiesKokosUserDTO getUserProperties() {
        return userProperties;
    }

    public void setUserProperties(PropertiesKokosUserDTO userProperties) {
        this.userProperties = userProperties;
    }

    public PropertiesAppDTO getAppProperties() {
        return appProperties;
    }

    public void setAppProperties(PropertiesAppDTO appProperties) {
        this.appProperties = appProperties;
    }

    public Map<String, String> getBatchProperties() {
        return batchProperties;
    }

    public void setBatchProperties(Map<String, String> batchProperties) {
        this.batchProperties = batchProperties;
    }
}
