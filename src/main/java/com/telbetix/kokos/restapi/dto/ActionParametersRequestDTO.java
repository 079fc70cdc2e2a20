package com.telbetix.kokos.restapi.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * The body of an action call: the values of the FUN template's [name] placeholders.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActionParametersRequestDTO {

    /**
     * Maps placeholder name to value. It is null when the body has no parameters key.
     */
    private Map<String, String> parameters;

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }
}
