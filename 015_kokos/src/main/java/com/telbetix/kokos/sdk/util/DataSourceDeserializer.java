/*
 * Reads one JSON object into a tree, picks a concrete DataSource subclass from the text of its
 * "type" field, and binds that same tree to the chosen class through the parser's own codec. The
 * result is returned as the common DataSource type.
 */
package com.telbetix.kokos.sdk.util;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.sdk.model.datasource.AS400LibrariesDataSource;
import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.DataSourceType;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.ODataServiceDataSource;
import com.telbetix.kokos.sdk.model.datasource.ProgramDataSource;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.ServiceDataSource;
import com.telbetix.kokos.sdk.model.datasource.WebServiceDataSource;

import java.io.IOException;

public class DataSourceDeserializer extends JsonDeserializer<DataSource> {

    @Override
    public DataSource deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JacksonException {
        ObjectCodec codec = jp.getCodec();
        // The whole object is read into a tree first, so "type" can be checked wherever it appears
        // among the fields, and the same node can then be bound to a subclass.
        JsonNode node = codec.readTree(jp);
        // Enum valueOf needs an exact, case-sensitive constant name, so "relational_database"
        // throws IllegalArgumentException here, before the switch is reached.
        DataSourceType type = DataSourceType.valueOf(node.get("type").asText());
        switch (type) {
            case RELATIONAL_DATABASE:
                // treeToValue binds the tree that has already been read, with the codec's
                // settings, so the parser is not read a second time.
                return codec.treeToValue(node, RelationalDatabaseDataSource.class);

            case DOCUMENT_DATABASE:
                return codec.treeToValue(node, DocumentDatabaseDataSource.class);

            case KEY_VALUE_DATABASE:
                return codec.treeToValue(node, KeyValueDatabaseDataSource.class);

            case AS400_LIBRARIES:
                return codec.treeToValue(node, AS400LibrariesDataSource.class);

            case WEB_SERVICE:
                return codec.treeToValue(node, WebServiceDataSource.class);

            case SERVICE:
                return codec.treeToValue(node, ServiceDataSource.class);
            
            case PROGRAM:
                return codec.treeToValue(node, ProgramDataSource.class);

            case ODATA_SERVICE:
            	return codec.treeToValue(node, ODataServiceDataSource.class);

            // Text that names no constant has already failed in valueOf, so this branch only runs
            // for a DataSourceType constant that has no case above.
            default:
                throw new JsonMappingException(jp, "Invalid value for the \"type\" property");
        }
    }
}
