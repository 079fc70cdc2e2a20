/*
 * Base type for a data source definition, holding its id, a type string and a read-only flag
 * (false unless set). Subclasses set their type string in their constructors, and callers narrow
 * to the concrete kind with the as* methods.
 */
package com.telbetix.kokos.entities.model.definition;

public abstract class DataSourceDefinition {

    private String id;
    private String type;
    private boolean isReadOnly = false;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The as* methods cast unchecked, so calling one on another subclass throws
     * ClassCastException.
     */
    public DocumentDatabaseDataSourceDefinition asCollectionDataSource() {
        return (DocumentDatabaseDataSourceDefinition) this;
    }

    public RelationalDatabaseDataSourceDefinition asTableDataSource() {
        return (RelationalDatabaseDataSourceDefinition) this;
    }

    public ServiceDataSourceDefinition asServiceDataSource() {
        return (ServiceDataSourceDefinition) this;
    }

    public ODataServiceSourceDefinition asOdataServiceDataSource() {
        return (ODataServiceSourceDefinition) this;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
