/*
 * Data source definition for an OData service, holding api, parameters and version as plain
 * strings with no parsing or checks.
 */
package com.telbetix.kokos.entities.model.definition;

import com.telbetix.kokos.sdk.model.datasource.DataSourceType;

/**
 * Datasource definition for a ODATA service. 
 */

public class ODataServiceSourceDefinition extends DataSourceDefinition {
	
	private String api;
	
	private String parameters;
	
	private String odataVersion;

	/**
	 * Setting the type at construction lets code that switches on getType reach this class through
	 * asOdataServiceDataSource.
	 */
	public ODataServiceSourceDefinition() {
		super.setType(DataSourceType.ODATA_SERVICE);
	}
	
	public String getApi() {
		return api;
	}

	public void setApi(String api) {
		this.api = api;
	}

	public String getParameters() {
		return parameters;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	public String getOdataVersion() {
		return odataVersion;
	}

	public void setOdataVersion(String odataVersion) {
		this.odataVersion = odataVersion;
	}
		
}
