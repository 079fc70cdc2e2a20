package com.telbetix.kokos.sdk.model.datasource;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.Map;

/**
 * A data source of an app, declared in a library's data_source_definition.yaml under its id. The
 * type names the kind (see {@link DataSourceType}); each kind that the SDK knows is a subclass
 * registered in META-INF/services for the {@link com.telbetix.kokos.sdk.util.DataSourceDeserializer}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class DataSource {

    @JsonProperty("type")
    private String type;

    @JsonProperty("id")
    private String id;

    @JsonProperty("description")
    private String description;

    protected DataSource() {
    }

    protected DataSource(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @JsonSetter("type")
    public void setType(String type) {
        this.type = type;
    }

    public void setType(DataSourceType type) {
        this.type = type.name();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Replaces the ${NAME} references of the data source's values with the given variables; a kind
     * with nothing to resolve keeps this no-op.
     */
    public void resolveVariables(Map<String, String> kokosVariables) {
    }

    /**
     * Normalizes the values read from the definition; a kind with nothing to normalize keeps this
     * no-op.
     */
    public void adjustParameters() {
    }

    public RelationalDatabaseDataSource asRelationalDatabase() {
        return (RelationalDatabaseDataSource) this;
    }

    public DocumentDatabaseDataSource asDocumentDatabase() {
        return (DocumentDatabaseDataSource) this;
    }

    public KeyValueDatabaseDataSource asKeyValueDatabase() {
        return (KeyValueDatabaseDataSource) this;
    }
}
