package com.telbetix.kokos.sdk.entity.wanderlust.relationaldb;

import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;

/**
 * A slice held in a relational database: a table, or a query whose result is read as one.
 */
public class RelationalDatabaseDataSourceDefinition extends DataSourceDefinition {

    /**
     * A non-blank table wins over query; SQLEntityDAO fails only when both are blank.
     */
    private String table;
    /**
     * Wrapped as FROM (query) AS MAIN, so it must be valid as a subquery.
     */
    private String query;

    public RelationalDatabaseDataSourceDefinition() {
        super("RELATIONAL_DATABASE");
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
