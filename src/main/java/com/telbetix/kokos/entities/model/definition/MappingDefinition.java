/*
 * Base type for how an OAV maps onto a data source, holding a mapping type and a data source id.
 * Subclasses set the type in their constructors, and callers narrow to a subclass with the as*
 * methods.
 */
package com.telbetix.kokos.entities.model.definition;

public class MappingDefinition {

	private MappingTypeDefinition type;
	private String dataSourceId;

	public MappingTypeDefinition getType() {
		return type;
	}

	public void setType(MappingTypeDefinition type) {
		this.type = type;
	}

	/**
	 * These casts are unchecked and throw ClassCastException when the object is a different
	 * subclass.
	 */
	public ColumnFieldDefinition asColumnField() {
		return (ColumnFieldDefinition) this;
	}

	public DocumentFieldDefinition asDocumentField() {
		return (DocumentFieldDefinition) this;
	}

	public JsonPathFieldDefinition asJsonPathField() {
		return (JsonPathFieldDefinition) this;
	}

	public String getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

}
