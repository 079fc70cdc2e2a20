/*
 * Holds an environment's custom login: whether it is enabled, which service authenticates, and
 * that service's parameters kept as one unparsed string.
 */
package com.telbetix.kokos.sdk.model;

/**
 * Custom login of an environment: the service that authenticates and its parameters.
 */
public class EnvironmentCustomAuthentication {

    /**
     * False by default, so a new instance leaves custom login off.
     */
    private boolean enabled;
    private String serviceName;
    private String serviceParams;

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
}
