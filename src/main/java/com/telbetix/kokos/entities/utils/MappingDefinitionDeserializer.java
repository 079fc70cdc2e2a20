/*
 * Reads a JSON mapping definition as a tree, converts its "type" field to a MappingTypeDefinition
 * constant and binds the tree to the field definition class for that constant.
 */
package com.telbetix.kokos.entities.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.entities.model.definition.ColumnFieldDefinition;
import com.telbetix.kokos.entities.model.definition.DocumentFieldDefinition;
import com.telbetix.kokos.entities.model.definition.JsonPathFieldDefinition;
import com.telbetix.kokos.entities.model.definition.MappingDefinition;
import com.telbetix.kokos.entities.model.definition.MappingTypeDefinition;

import java.io.IOException;

public class MappingDefinitionDeserializer extends JsonDeserializer<MappingDefinition> {

    @Override
    public MappingDefinition deserialize(JsonParser jp, DeserializationContext ctx) throws IOException {
        ObjectCodec codec = jp.getCodec();
        JsonNode node = codec.readTree(jp);

        // valueOf needs the exact constant name: an unknown value throws IllegalArgumentException
        // and a missing field throws NullPointerException.
        MappingTypeDefinition type = MappingTypeDefinition.valueOf(node.get("type").asText());

        // The switch has no default and lists COLUMN, DOCUMENT_FIELD and JSON_FIELD, so adding a
        // constant to the enum stops this from compiling until a case is added.
        return switch (type) {
            case COLUMN -> codec.treeToValue(node, ColumnFieldDefinition.class);
            case DOCUMENT_FIELD -> codec.treeToValue(node, DocumentFieldDefinition.class);
            // For example {"type":"JSON_FIELD",...} becomes a JsonPathFieldDefinition.
            case JSON_FIELD -> codec.treeToValue(node, JsonPathFieldDefinition.class);
        };
    }
}
