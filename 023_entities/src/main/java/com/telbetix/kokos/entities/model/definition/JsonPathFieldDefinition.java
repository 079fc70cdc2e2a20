/*
 * Maps an OAV to a JSON path and marks its mapping type as JSON_FIELD when constructed.
 */
package com.telbetix.kokos.entities.model.definition;

public class JsonPathFieldDefinition extends MappingDefinition {
    
    private JsonPath jsonPath;

    public JsonPathFieldDefinition() {
        super.setType(MappingTypeDefinition.JSON_FIELD);
    }

    public JsonPath getJsonPath() {
        return jsonPath;
    }

    public void setJsonPath(JsonPath jsonPath) {
        this.jsonPath = jsonPath;
    }
    
}
