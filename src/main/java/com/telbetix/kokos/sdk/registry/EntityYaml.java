package com.telbetix.kokos.sdk.registry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An entity of registry.yaml: the handler that serves it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EntityYaml {

    /**
     * There is no setter; Jackson fills this private field through the annotation.
     */
    @JsonProperty("handler")
    private String handler;

    public String getHandler() {
        return handler;
    }
}
