package com.telbetix.kokos.entities.model.definition;

/**
 * Implementazione specifica della mappatura json, contiene il path del servizio.
 */
public class JsonPathFieldDefinition extends MappingDefinition {

	/**
	 * JSON path of the element to select in the json 
	 */
	private JsonPath jsonPath;
	
	/**
	 * Field to map on additional request to collect additional data
	 */
	private SecondaryServiceField secondaryServiceField;
	
	/**
	 * Fixes the mapping type at construction so every instance reports JSON_FIELD without the
	 * caller setting it.
	 */
	public JsonPathFieldDefinition() {
		super.setType(MappingTypeDefinition.JSON_FIELD);
	}

	public JsonPath getJsonPath() {
		return jsonPath;
	}

	public void setJsonPath(JsonPath jsonPath) {
		this.jsonPath = jsonPath;
	}

	public SecondaryServiceField getSecondaryServiceField() {
		return secondaryServiceField;
	}

	public void setSecondaryServiceField(SecondaryServiceField secondaryServiceField) {
		this.secondaryServiceField = secondaryServiceField;
	}
	
}
