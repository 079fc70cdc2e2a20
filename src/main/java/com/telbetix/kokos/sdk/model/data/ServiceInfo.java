package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The service that produced a data structure, and (in debug) the FUN it ran.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceInfo {

    @JsonProperty("serviceName")
    private String serviceName;

    @JsonProperty("fun")
    private String fun;

    public String getServiceName() {
        return serviceName;
    }

    public String getFun() {
        return fun;
    }
}
