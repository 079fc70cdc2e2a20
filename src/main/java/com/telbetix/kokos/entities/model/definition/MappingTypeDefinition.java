/*
 * Mapping kinds, each set by the constructor of one mapping subclass.
 */
package com.telbetix.kokos.entities.model.definition;

public enum MappingTypeDefinition {
	COLUMN,
	DOCUMENT_FIELD,
	JSON_FIELD
}
