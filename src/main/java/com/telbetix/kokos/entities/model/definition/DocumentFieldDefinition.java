/*
 * Maps an OAV to a document key and marks its mapping type as DOCUMENT_FIELD when constructed.
 */
package com.telbetix.kokos.entities.model.definition;

public class DocumentFieldDefinition extends MappingDefinition {

	private String key;

	public DocumentFieldDefinition() {
		super.setType(MappingTypeDefinition.DOCUMENT_FIELD);
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

}
