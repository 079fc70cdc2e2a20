/*
 * Declares the data source registered under the name SERVICE; its parameter adjustment step does
 * nothing.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.service;

import com.telbetix.kokos.sdk.model.datasource.DataSource;

public class ServiceDataSource extends DataSource {

    public ServiceDataSource() {
        super("SERVICE");
    }

    @Override
    public void adjustParameters() {
    }
}
