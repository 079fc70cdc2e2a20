/*
 * Holds an app's custom login settings as plain mutable state: an enabled flag, the name of the
 * authenticating service, that service's parameters as one unparsed string, and a list of login
 * buttons. Every accessor reads or replaces a field directly, with no checks.
 */
package com.telbetix.kokos.sdk.model;

import com.telbetix.kokos.sdk.configuration.AppAuthenticationButton;

import java.util.List;

/**
 * Custom login of an app: the service that authenticates, its parameters and the login buttons.
 */
public class AppCustomAuthentication {

    private boolean enabled;
    private String serviceName;
    private String serviceParams;
    /**
     * Null until setButtons is called, and the setter stores the given list itself, so later
     * changes to that list show here.
     */
    private List<AppAuthenticationButton> buttons;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceParams() {
        return serviceParams;
    }

    public void setServiceParams(String serviceParams) {
        this.serviceParams = serviceParams;
    }

    public List<AppAuthenticationButton> getButtons() {
        return buttons;
    }

    public void setButtons(List<AppAuthenticationButton> buttons) {
        this.buttons = buttons;
    }
}
