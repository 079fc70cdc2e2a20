package com.telbetix.kokos.entities.model.definition;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/**
 * Definition of a single OAV attribute: its identity, data type, mappings and optional filter
 * source.
 */
public class OavDefinition {

	/**
	 * This value is the id which belongs to the attribute OAV e.g. CN.D8 oav the id
	 * D8
	 */
	private String entityType = "";

	/**
	 * This value is the argument which belongs to the attribute OAV
	 * e.g. CN.D8.CLI the argument is CLI
	 */
	private String entityParameter = "";

	private String description;

	/**
	 * This value is the secondary descriptive name of attribute OAV
	 */
	private String secondaryName;

	/**
	 * Defaults to STRING when the definition does not declare a type.
	 */
	private DataTypeDefinition dataType = DataTypeDefinition.STRING;

	/**
	 * this boolean indicates if the OAV is read-only
	 */
	private boolean readOnly;

	/**
	 * Definition of how can be obtained data, can be json based or work on its own
	 */
	private List<MappingDefinition> mappings = new ArrayList<>();

	/**
	 * The current mapping assigned ; this field is available only on runtime
	 */
	@JsonIgnore
	private MappingDefinition mapping;
	
	/**
	 * If it was set the parameters to filter the values of OAV come from a data source.
	 */
	private OavFilterDefinition filterAdapter;

	public OavDefinition() {		
	}
	
	/**
	 * Shallow copy: mappings, mapping and filterAdapter are shared with the source, so changes to
	 * the list are seen by both. readOnly is copied from the source.
	 */
	public OavDefinition(OavDefinition def) {
		this.entityType = def.entityType;
		this.entityParameter = def.entityParameter;
		this.description = def.description;
		this.secondaryName = def.secondaryName;
		this.dataType = def.dataType;
		this.readOnly = def.readOnly;
		// Same list instance as the source definition, not a new list.
		this.mappings = def.mappings;
		this.mapping = def.mapping;
		this.filterAdapter = def.filterAdapter;
	}
	
	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSecondaryName() {
		return secondaryName;
	}

	public void setSecondaryName(String secondaryName) {
		this.secondaryName = secondaryName;
	}

	public DataTypeDefinition getDataType() {
		return dataType;
	}

	public void setDataType(DataTypeDefinition dataType) {
		this.dataType = dataType;
	}

	public List<MappingDefinition> getMappings() {
		return mappings;
	}

	public void setMappings(List<MappingDefinition> mappings) {
		this.mappings = mappings;
	}

	public MappingDefinition getMapping() {
		return mapping;
	}

	public void setMapping(MappingDefinition mapping) {
		this.mapping = mapping;
	}

	public String getEntityParameter() {
		return entityParameter;
	}

	public void setEntityParameter(String entityParameter) {
		this.entityParameter = entityParameter;
	}

	public OavFilterDefinition getFilterAdapter() {
		return filterAdapter;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public void setFilterAdapter(OavFilterDefinition filterAdapter) {
		this.filterAdapter = filterAdapter;
	}

}
