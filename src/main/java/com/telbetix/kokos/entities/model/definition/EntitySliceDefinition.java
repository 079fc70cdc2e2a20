/*
 * Mutable bean for a slice of an entity: its type and parameter, a single data source, its oavs
 * keyed by name in insertion order, and the name of its key oav.
 */
package com.telbetix.kokos.entities.model.definition;

import java.util.LinkedHashMap;

public class EntitySliceDefinition {
	
	private String type;
	
	private DataSourceDefinition dataSource; 
	
	private LinkedHashMap<String, OavDefinition> oavs = new LinkedHashMap<String,OavDefinition>();

	/* Keys */
	private String keyOav;
	private String parameter;
	
	public EntitySliceDefinition() {
		
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	/**
	 * The accessor name differs from the field name, so bean tools such as Jackson see this
	 * property as dataSourceDefinition.
	 */
	public DataSourceDefinition getDataSourceDefinition() {
		return dataSource;
	}

	public void setDataSourceDefinition(DataSourceDefinition dataSource) {
		this.dataSource = dataSource;
	}

	public LinkedHashMap<String, OavDefinition> getOavs() {
		return oavs;
	}

	public void setOavs(LinkedHashMap<String, OavDefinition> oavs) {
		this.oavs = oavs;
	}

	public String getKeyOav() {
		return keyOav;
	}

	public void setKeyOav(String keyOav) {
		this.keyOav = keyOav;
	}
}
