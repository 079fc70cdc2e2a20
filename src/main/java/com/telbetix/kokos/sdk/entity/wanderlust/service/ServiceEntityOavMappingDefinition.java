package com.telbetix.kokos.sdk.entity.wanderlust.service;

import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityOavMappingDefinition;

/**
 * MappingDefinition for the Gestore Servizi entities/OAVs load mapping.
 * (DataSourceDefinition is ServiceDataSourceDefinition)
 */
public class ServiceEntityOavMappingDefinition extends WanderlustEntityOavMappingDefinition {
    /**
     * Binds this mapping to ServiceDataSourceDefinition, matching the registration in
     * WanderlustServiceBootstrap.
     */
    public ServiceEntityOavMappingDefinition() {
        super(ServiceDataSourceDefinition.class);
    }
}
