package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The customAuthentication section of an app in apps.yaml: the login service, its parameters
 * (key(value) pairs) and the buttons of the login page.
 */
public class AppCustomAuthenticationConfiguration {

    @JsonProperty("enabled")
    private boolean enabled;

    @JsonProperty("serviceName")
    private String serviceName;

    /**
     * Kept as one raw string and passed to the model unchanged.
     */
    @JsonProperty("serviceParams")
    private String serviceParams;

    /**
     * Starts empty, so a section without buttons gives an empty list, not null.
     */
    @JsonProperty("buttons")
    private List<AppAuthenticationButton> buttons = new ArrayList<>();

    public boolean isEnabled() {
        return enabled;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceParams() {
        return serviceParams;
    }

    public List<AppAuthenticationButton> getButtons() {
        return buttons;
    }
}
