/*
 * Plain bean holding the table and column that a relational mapping names.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.relationaldb;

import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityOavMappingDefinition;

/**
 * Maps an OAV onto a column; the table is the one rows are written into.
 */
public class ColumnFieldDefinitionWanderlustEntityOav extends WanderlustEntityOavMappingDefinition {

    private String tableName;
    private String columnName;

    public ColumnFieldDefinitionWanderlustEntityOav() {
        // Binds this mapping to relational data sources; the SQL slice iterator and filter
        // converter cast an OAV's mapping to this class to get its column.
        super(RelationalDatabaseDataSourceDefinition.class);
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }
}
