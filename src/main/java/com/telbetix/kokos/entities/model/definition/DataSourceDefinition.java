/*
 * Holds what every data source definition shares: an id, a type and a read-only flag that starts
 * false. It also lets callers view the same object as its concrete subclass.
 */
package com.telbetix.kokos.entities.model.definition;

import com.telbetix.kokos.sdk.model.datasource.DataSourceType;

/**
 * Base class for datasource definitions
 */

public abstract class DataSourceDefinition {

	private String id;

	private DataSourceType type;
	
	private boolean isReadOnly = false;

	public DataSourceType getType() {
		return type;
	}

	public void setType(DataSourceType type) {
		this.type = type;
	}
	
	/**
	 * Each as... method is a plain cast with no check against type. Calling one on another
	 * subclass throws ClassCastException, so callers pick the method that matches getType.
	 */
	public ProgramDataSourceDefinition asProgramDataSource() {
		return ((ProgramDataSourceDefinition) this);
	}
	
	public DocumentDatabaseDataSourceDefinition asCollectionDataSource() {
		return ((DocumentDatabaseDataSourceDefinition) this);
	}
	
	public RelationalDatabaseDataSourceDefinition asTableDataSource() {
		return ((RelationalDatabaseDataSourceDefinition) this);
	}	
	
	public WebServiceDataSourceDefinition asWebServiceDataSource() {
		return ((WebServiceDataSourceDefinition) this);
	}		
	
	public ServiceDataSourceDefinition asServiceDataSource() {
		return ((ServiceDataSourceDefinition) this);
	}	
	
	public ODataServiceSourceDefinition asOdataServiceDataSource() {
		return ((ODataServiceSourceDefinition) this);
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
