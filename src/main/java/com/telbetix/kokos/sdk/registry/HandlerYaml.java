package com.telbetix.kokos.sdk.registry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A handler of registry.yaml: the base URL of the micro executor, and whether it serves what no
 * entry names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HandlerYaml {

    @JsonProperty("url")
    private String url;

    /**
     * This is a primitive, so a handler without a default key reads as false.
     */
    @JsonProperty("default")
    private boolean isDefault;

    public String getUrl() {
        return url;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
