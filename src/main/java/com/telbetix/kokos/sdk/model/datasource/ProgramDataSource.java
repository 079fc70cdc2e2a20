package com.telbetix.kokos.sdk.model.datasource;

import java.util.Map;

/**
 * The type Program data source.
 */
public class ProgramDataSource extends DataSource {

    /**
     * Instantiates a new Program data source.
     */
    public ProgramDataSource() {
        super();
        // The type is fixed here, and resolveVariables below leaves every field unchanged.
        super.setType(DataSourceType.PROGRAM);
    }

    @Override
    public void resolveVariables(Map<String, String> kokosVariables) {
    }

}
