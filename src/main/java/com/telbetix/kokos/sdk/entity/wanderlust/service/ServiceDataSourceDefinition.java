package com.telbetix.kokos.sdk.entity.wanderlust.service;

import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;

/** Data source definition for entities served by a service; holds the service name. */
public class ServiceDataSourceDefinition extends DataSourceDefinition {
    private String name;

    public ServiceDataSourceDefinition() {
        // The "SERVICE" code is the key under which WanderlustServiceBootstrap registers this
        // definition class.
        super("SERVICE");
    }

    public String getName() {
        return name;
    }

    /**
     * The name is used as the service of every Fun that ServiceEntityDAO builds, so it should be
     * set before any call.
     */
    public void setName(String name) {
        this.name = name;
    }
}
