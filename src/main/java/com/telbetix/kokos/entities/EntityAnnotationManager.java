/*
 * Turns the values of the persistence annotations (table, collection, column, document field,
 * OData service) into definition objects. It has one overloaded static convert per annotation
 * type, and each builds a fresh definition and copies the matching attributes. None of the methods
 * reads or keeps shared state, so they can be called in any order.
 */
package com.telbetix.kokos.entities;

import com.telbetix.kokos.entities.annotations.Collection;
import com.telbetix.kokos.entities.annotations.Column;
import com.telbetix.kokos.entities.annotations.DocumentField;
import com.telbetix.kokos.entities.annotations.ODataService;
import com.telbetix.kokos.entities.annotations.Table;
import com.telbetix.kokos.entities.model.definition.ColumnFieldDefinition;
import com.telbetix.kokos.entities.model.definition.DocumentDatabaseDataSourceDefinition;
import com.telbetix.kokos.entities.model.definition.DocumentFieldDefinition;
import com.telbetix.kokos.entities.model.definition.ODataServiceSourceDefinition;
import com.telbetix.kokos.entities.model.definition.RelationalDatabaseDataSourceDefinition;

public class EntityAnnotationManager {
    public static RelationalDatabaseDataSourceDefinition convert(Table entity) {
        RelationalDatabaseDataSourceDefinition entityDefinition = new RelationalDatabaseDataSourceDefinition();
        // readOnly is a string attribute: only "true" in any letter case (such as "TRUE") gives
        // true, while "yes", "1" or an empty string all give false.
        entityDefinition.setReadOnly("true".equalsIgnoreCase(entity.readOnly()));
        entityDefinition.setQuery(entity.query());
        // The annotation's name becomes the table name; the query is copied unchanged beside it,
        // not derived from it.
        entityDefinition.setTable(entity.name());
        return entityDefinition;
    }

    public static DocumentDatabaseDataSourceDefinition convert(Collection entity) {
        DocumentDatabaseDataSourceDefinition entityDefinition = new DocumentDatabaseDataSourceDefinition();
        // Same string-to-boolean rule as for tables: only "true", ignoring case, marks the
        // collection read-only.
        entityDefinition.setReadOnly("true".equalsIgnoreCase(entity.readOnly()));
        entityDefinition.setQuery(entity.query());
        // Here the annotation's name is stored as the collection name, mirroring the table case.
        entityDefinition.setCollectionName(entity.name());
        return entityDefinition;
    }

    public static ColumnFieldDefinition convert(Column entity) {
        ColumnFieldDefinition entityDefinition = new ColumnFieldDefinition();
        // A column definition records which data source and table it belongs to as well as the
        // column name; no read-only flag is set.
        entityDefinition.setDataSourceId(entity.dataSourceId());
        entityDefinition.setTableName(entity.table());
        entityDefinition.setColumnName(entity.columnName());
        return entityDefinition;
    }

    public static DocumentFieldDefinition convert(DocumentField entity) {
        DocumentFieldDefinition entityDefinition = new DocumentFieldDefinition();
        entityDefinition.setDataSourceId(entity.dataSourceId());
        // A document field is located only by its data source id and key.
        entityDefinition.setKey(entity.key());
        return entityDefinition;
    }

    public static ODataServiceSourceDefinition convert(ODataService entity) {
        ODataServiceSourceDefinition entityDefinition = new ODataServiceSourceDefinition();
        // Only the api, parameters and OData version are copied; unlike the table and collection
        // conversions, no read-only flag or query is set.
        entityDefinition.setApi(entity.api());
        entityDefinition.setParameters(entity.parameters());
        entityDefinition.setOdataVersion(entity.odataVersion());
        return entityDefinition;
    }
}
