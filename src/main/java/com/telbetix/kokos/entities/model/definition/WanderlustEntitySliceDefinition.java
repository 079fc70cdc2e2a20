/*
 * Describes one slice of an entity: its class, a single data source, the OAV definitions served by
 * that source in insertion order, and the key OAV name. The SQL converters resolve filter and
 * order-by OAV names against this OAV map.
 */
package com.telbetix.kokos.entities.model.definition;

import java.util.LinkedHashMap;

public class WanderlustEntitySliceDefinition {

	private String entityClass;
	private DataSourceDefinition dataSource;
	/**
	 * Keys are OAV names. A name missing from this map makes the SQL converters throw.
	 */
	private LinkedHashMap<String, WanderlustEntityOavDefinition> oavs = new LinkedHashMap<>();
	private String keyOav;

	public String getEntityClass() {
		return entityClass;
	}

	public void setEntityClass(String entityClass) {
		this.entityClass = entityClass;
	}

	public DataSourceDefinition getDataSourceDefinition() {
		return dataSource;
	}

	public void setDataSourceDefinition(DataSourceDefinition dataSource) {
		this.dataSource = dataSource;
	}

	public LinkedHashMap<String, WanderlustEntityOavDefinition> getOavs() {
		return oavs;
	}

	public void setOavs(LinkedHashMap<String, WanderlustEntityOavDefinition> oavs) {
		this.oavs = oavs;
	}

	public String getKeyOav() {
		return keyOav;
	}

	public void setKeyOav(String keyOav) {
		this.keyOav = keyOav;
	}


}
