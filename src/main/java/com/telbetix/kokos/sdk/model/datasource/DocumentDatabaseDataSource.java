package com.telbetix.kokos.sdk.model.datasource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.variable.VariableManager;

import java.util.Map;

/**
 * A document database (MongoDB): its connection URI and database.
 */
public class DocumentDatabaseDataSource extends DataSource {

    @JsonProperty("uri")
    private String uri;

    @JsonProperty("database")
    private String database;

    public DocumentDatabaseDataSource() {
        setType(DataSourceType.DOCUMENT_DATABASE);
    }

    @Override
    public void resolveVariables(Map<String, String> kokosVariables) {
        uri = uri != null ? VariableManager.resolve(uri, kokosVariables) : null;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }
}
