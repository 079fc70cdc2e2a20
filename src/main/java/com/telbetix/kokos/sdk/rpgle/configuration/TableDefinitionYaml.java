/*
 * Top-level shape of a table definition file: a single "tables" list, null when the key is absent.
 */
package com.telbetix.kokos.sdk.rpgle.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class TableDefinitionYaml {
    @JsonProperty("tables")
    private List<TableYaml> tables;

    public List<TableYaml> getTables() {
        return tables;
    }

    public void setTables(List<TableYaml> tables) {
        this.tables = tables;
    }
}
