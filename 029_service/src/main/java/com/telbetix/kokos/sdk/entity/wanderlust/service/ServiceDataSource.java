package com.telbetix.kokos.sdk.entity.wanderlust.service;

import com.telbetix.kokos.sdk.model.datasource.DataSource;

/**
 * ServiceDataSource represents service data source for Wanderlust-based entity/OAV repositories.
 * It has no parameters to adjust.
 */
public class ServiceDataSource extends DataSource {
    public ServiceDataSource() {
        // The "SERVICE" type string must match the key used in WanderlustServiceBootstrap for the
        // data source definition.
        super("SERVICE");
    }

    /** {@inheritDoc} */
    @Override
    public void adjustParameters() {}
}
