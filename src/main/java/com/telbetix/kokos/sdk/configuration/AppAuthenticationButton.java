package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A button of an app's custom login page: its label and the FUN it runs.
 */
public class AppAuthenticationButton {

    @JsonProperty("label")
    private String label;

    /**
     * Only Jackson sets this field; the class has no setters.
     */
    @JsonProperty("exec")
    private String exec;

    public String getLabel() {
        return label;
    }

    public String getExec() {
        return exec;
    }
}
