package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * YAML shape of an environment's custom authentication: whether it is on, the service that
 * authenticates and its parameters.
 */
public class EnvironmentCustomAuthenticationConfiguration {

  /**
   * A missing key reads as false, the default of the primitive.
   */
  @JsonProperty("enabled")
  private boolean enabled;

  @JsonProperty("serviceName")
  private String serviceName;

  /**
   * Kept as one raw string and copied to the model unchanged. Unlike
   * AppCustomAuthenticationConfiguration, there are no buttons here.
   */
  @JsonProperty("serviceParams")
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
