/*
 * Data source definition whose type is fixed to WEB_SERVICE at construction. It also holds a
 * WebService annotation and a SecondaryService annotation instance, each stored and returned as
 * set.
 */
package com.telbetix.kokos.entities.model.definition;

import com.telbetix.kokos.entities.annotations.SecondaryService;
import com.telbetix.kokos.entities.annotations.WebService;
import com.telbetix.kokos.sdk.model.datasource.DataSourceType;

public class WebServiceDataSourceDefinition extends DataSourceDefinition {
	private WebService webServiceAnnotation;
	private SecondaryService secondaryService;

	public WebServiceDataSourceDefinition() {
		// This runs before any setter, so the type is already WEB_SERVICE when other properties
		// are set.
		super.setType(DataSourceType.WEB_SERVICE);
	}

	public WebService getWebServiceAnnotation() {
		return webServiceAnnotation;
	}

	public void setWebServiceAnnotation(WebService webServiceAnnotation) {
		this.webServiceAnnotation = webServiceAnnotation;
	}
	
	public SecondaryService getSecondaryService() {
		return secondaryService;
	}

	public void setSecondaryService(SecondaryService secondaryService) {
		this.secondaryService = secondaryService;
	}
}
