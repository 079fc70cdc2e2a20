/*
 * Turns a JSON data source definition into the matching DataSourceDefinition subclass. It reads
 * the whole object as a tree, picks the class from its "type" field and binds the same tree to
 * that class.
 */
package com.telbetix.kokos.entities.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.entities.model.definition.DataSourceDefinition;
import com.telbetix.kokos.entities.model.definition.DocumentDatabaseDataSourceDefinition;
import com.telbetix.kokos.entities.model.definition.ODataServiceSourceDefinition;
import com.telbetix.kokos.entities.model.definition.RelationalDatabaseDataSourceDefinition;
import com.telbetix.kokos.entities.model.definition.ServiceDataSourceDefinition;

import java.io.IOException;

public class DataSourcesDefinitionDeserializer extends JsonDeserializer<DataSourceDefinition> {

    @Override
    public DataSourceDefinition deserialize(JsonParser jp, DeserializationContext ctx) throws IOException {
        ObjectCodec codec = jp.getCodec();
        JsonNode node = codec.readTree(jp);

        // A node lacking "type" makes get return null and this line throw NullPointerException;
        // the value must match a case exactly, including letter case.
        String type = node.get("type").asText();

        return switch (type) {
            // For example {"type":"SERVICE",...} goes to ServiceDataSourceDefinition; the tree
            // still holds the type field, so the subclass receives it too.
            case "RELATIONAL_DATABASE" -> codec.treeToValue(node, RelationalDatabaseDataSourceDefinition.class);
            case "DOCUMENT_DATABASE" -> codec.treeToValue(node, DocumentDatabaseDataSourceDefinition.class);
            case "SERVICE" -> codec.treeToValue(node, ServiceDataSourceDefinition.class);
            case "ODATA_SERVICE" -> codec.treeToValue(node, ODataServiceSourceDefinition.class);
            // Any other value, such as "service" in lower case, stops deserialization with this
            // exception.
            default -> throw new IllegalStateException("Datasource not implemented yet: " + type);
        };
    }
}
