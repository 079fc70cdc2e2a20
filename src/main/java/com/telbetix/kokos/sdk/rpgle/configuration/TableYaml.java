package com.telbetix.kokos.sdk.rpgle.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One entry of table_definition.yaml: the tables (files) held by a data source of the app.
 */
public class TableYaml {

    /**
     * Jackson fills these private fields through the annotations, as there are no setters; a key
     * missing from the YAML leaves its field null.
     */
    @JsonProperty("names")
    private List<String> names;

    @JsonProperty("dataSourceId")
    private String dataSourceId;

    public List<String> getNames() {
        return names;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }
}
