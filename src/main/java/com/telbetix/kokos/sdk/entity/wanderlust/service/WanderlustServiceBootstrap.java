package com.telbetix.kokos.sdk.entity.wanderlust.service;

import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustBootstrap;

/**
 * Provides a single entry-point to initialize all Service-related entity information.
 *
 * <h3>How to use:</h3>
 *
 * <pre><code>
 * WanderlustServiceBootstrap.register();
 * </code></pre>
 *
 * Must be called once, typically inside your application startup.
 */
public final class WanderlustServiceBootstrap {

    private WanderlustServiceBootstrap() {}

    /** Registers all Service definitions, DAOs, and mapping definitions. */
    public static void register() {
        // The "SERVICE" key must equal the code passed by ServiceDataSourceDefinition's
        // constructor.
        WanderlustBootstrap.registerDataSourceDefinition("SERVICE", ServiceDataSourceDefinition.class);
        WanderlustBootstrap.registerMappingDefinition(ServiceDataSourceDefinition.class, ServiceEntityOavMappingDefinition.class);
        // The mapping and repository are both keyed by ServiceDataSourceDefinition, so that class
        // links the whole registration together.
        WanderlustBootstrap.registerRepository(ServiceDataSourceDefinition.class, ServiceEntityDAO.class);
    }
}
