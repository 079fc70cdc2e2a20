/*
 * Extends the SDK OAV definition with a secondary name, a read-only flag, an optional TTL index
 * setting, a list of mappings, a single selected mapping that Jackson skips, and an optional
 * filter adapter. The copy constructor builds a new instance from an existing one. The SQL
 * converters read the selected mapping as a column field, and the filter converter reads the
 * filter adapter.
 */
package com.telbetix.kokos.entities.model.definition;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;

import java.util.ArrayList;
import java.util.List;

public class WanderlustEntityOavDefinition extends EntityOavDefinition {

	private String secondaryName;
	private boolean readOnly;

	private IndexTTLDefinition indexTTLDefinition;

	private List<MappingDefinition> mappings = new ArrayList<>();

	@JsonIgnore
	private MappingDefinition mapping;

	private OavFilterDefinition filterAdapter;
	
	public WanderlustEntityOavDefinition() {
		
	}
	
	/**
	 * Copies the three inherited values through their setters and assigns the other fields
	 * directly.
	 */
	public WanderlustEntityOavDefinition(WanderlustEntityOavDefinition wanderlustEntityOavDefinition) {
		this.setDataType(wanderlustEntityOavDefinition.getDataType());
		this.setEntityClass(wanderlustEntityOavDefinition.getEntityClass());
		this.setDescription(wanderlustEntityOavDefinition.getDescription());
		this.secondaryName = wanderlustEntityOavDefinition.secondaryName;
		this.readOnly = wanderlustEntityOavDefinition.readOnly;
		this.indexTTLDefinition = wanderlustEntityOavDefinition.indexTTLDefinition;
		// The mappings list and the referenced objects are shared with the source, not duplicated.
		this.mappings = wanderlustEntityOavDefinition.mappings;
		this.mapping = wanderlustEntityOavDefinition.mapping;
		this.filterAdapter = wanderlustEntityOavDefinition.filterAdapter;
	}

	public String getSecondaryName() {
		return secondaryName;
	}

	public void setSecondaryName(String secondaryName) {
		this.secondaryName = secondaryName;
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
