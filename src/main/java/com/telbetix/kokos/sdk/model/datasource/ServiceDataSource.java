package com.telbetix.kokos.sdk.model.datasource;

import java.util.Map;

/**
 * The type Service data source.
 */
public class ServiceDataSource extends DataSource {

    /**
     * Instantiates a new Service data source.
     */
    public ServiceDataSource() {
        super();
        // The type is fixed here, and resolveVariables below leaves every field unchanged.
        super.setType(DataSourceType.SERVICE);
    }

    @Override
    public void resolveVariables(Map<String, String> kokosVariables) {
    }


}
