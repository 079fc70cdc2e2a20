/*
 * Describes one oav as a mutable bean: its entity type and entity parameter, description,
 * secondary name, data type and read-only flag, plus optional TTL index, mapping and filter
 * settings. A copy constructor duplicates a definition field by field.
 */
package com.telbetix.kokos.entities.model.definition;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class OavDefinition {

	
	/**
	 * entityType and entityParameter default to empty strings rather than null, so a definition
	 * that never sets them reads as empty.
	 */
	private String entityType = "";
	private String entityParameter = "";
	private String description;
	private String secondaryName;
	/**
	 * Defaults to STRING when no data type is set.
	 */
	private DataTypeDefinition dataType = DataTypeDefinition.STRING;
	private boolean readOnly;
	
	/* Index TTL 
	 * */
	private IndexTTLDefinition indexTTLDefinition;

	/* Mappings */
	private List<MappingDefinition> mappings = new ArrayList<MappingDefinition>();	
	/**
	 * Jackson leaves this field out of JSON, unlike the mappings list, so code sets it through
	 * setMapping. The copy constructor carries it over.
	 */
	@JsonIgnore private MappingDefinition mapping;
	
	/* Filter */
	private OavFilterDefinition filterAdapter; 
	
	/**
	 * Every field keeps its declared default, so a new instance has type STRING, an empty entity
	 * type and parameter, and an empty mappings list.
	 */
	public OavDefinition() {
		super();
	}
	
	/**
	 * Shallow copy: mappings, mapping, filterAdapter and indexTTLDefinition are shared with def,
	 * so changing the list in one copy changes both. readOnly is copied from def.
	 */
	public OavDefinition (OavDefinition def) {
		// Reads def's fields directly, so def must be non-null, or a NullPointerException is
		// thrown here.
		entityType = def.entityType;
		entityParameter = def.entityParameter;
		description = def.description;
		secondaryName = def.secondaryName;
		dataType = def.dataType;
		readOnly = def.readOnly;
		mappings = def.mappings;
		mapping = def.mapping;
		filterAdapter = def.filterAdapter;
		indexTTLDefinition = def.indexTTLDefinition;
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

	public void setIndexTTLDefinition(IndexTTLDefinition indexTTLDefinition) {
		this.indexTTLDefinition = indexTTLDefinition;
	}
	
	public IndexTTLDefinition getIndexTTLDefinition() {
		return indexTTLDefinition;
	}
	
}
