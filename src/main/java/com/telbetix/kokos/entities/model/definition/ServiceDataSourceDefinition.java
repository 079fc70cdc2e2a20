package com.telbetix.kokos.entities.model.definition;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.telbetix.kokos.entities.annotations.Service;
import com.telbetix.kokos.sdk.model.datasource.DataSourceType;

/**
 * A slice served by another service through its FUNs; the name is the service's.
 */
public class ServiceDataSourceDefinition extends DataSourceDefinition {

	/**
	 * Set apart from the annotation; nothing here keeps name and annotation in agreement.
	 */
	private String name;

	/**
	 * The @Service of a Java definition, with its parameters; a YAML definition has none.
	 */
	@JsonIgnore
	private Service serviceAnnotation;

	public ServiceDataSourceDefinition() {
		super.setType(DataSourceType.SERVICE);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Null for a YAML definition, so callers must check it before reading its parameters.
	 */
	public Service getServiceAnnotation() {
		return serviceAnnotation;
	}

	public void setServiceAnnotation(Service serviceAnnotation) {
		this.serviceAnnotation = serviceAnnotation;
	}
}
