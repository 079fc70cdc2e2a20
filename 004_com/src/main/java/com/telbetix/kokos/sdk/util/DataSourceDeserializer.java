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
import com.telbetix.kokos.sdk.model.datasource.ProgramDataSource;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.ServiceDataSource;
import com.telbetix.kokos.sdk.model.datasource.WebServiceDataSource;

import java.io.IOException;

/**
 * Classe che consente di definire un deserializer personalizzato per l'istanza di {@code DataSource}.<br>
 * <h6>Note implementative</h6>
 * Il tipo concreto viene scelto in base al valore della proprietà {@code type} del JSON.<br>
 * Questa classe particolare consente di creare un deserializzatore custom, applicabile specificatamente alle classi estese da {@code DataSource}, in modo da risolvere opportunamente 
 * gli oggetti correttamente.
 * @see com.telbetix.kokos.sdk.model.datasource.DataSource (DataSource)
 * @see com.fasterxml.jackson.databind.DeserializationContext
 * @see com.fasterxml.jackson.databind.JsonDeserializer
 * @see com.fasterxml.jackson.core.JsonParser
 */
public class DataSourceDeserializer extends JsonDeserializer<DataSource> {

    /**
     * The whole value is read as a tree first because the type property must be inspected before
     * the target class is known, and the parser can be consumed only once.
     */
    @Override
    public DataSource deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JacksonException {
        ObjectCodec codec = jp.getCodec();
        JsonNode node = codec.readTree(jp);
        // If the type property is missing, node.get returns null and the call fails. A text that
        // is not an enum constant name makes valueOf throw IllegalArgumentException. Neither case
        // reaches the switch. Names are case sensitive, so "SERVICE" matches but "service" does
        // not.
        DataSourceType type = DataSourceType.valueOf(node.get("type").asText());
        return switch (type) {
            case RELATIONAL_DATABASE -> codec.treeToValue(node, RelationalDatabaseDataSource.class);
            case DOCUMENT_DATABASE -> codec.treeToValue(node, DocumentDatabaseDataSource.class);
            case KEY_VALUE_DATABASE -> codec.treeToValue(node, KeyValueDatabaseDataSource.class);
            case AS400_LIBRARIES -> codec.treeToValue(node, AS400LibrariesDataSource.class);
            case WEB_SERVICE -> codec.treeToValue(node, WebServiceDataSource.class);
            case SERVICE -> codec.treeToValue(node, ServiceDataSource.class);
            case PROGRAM -> codec.treeToValue(node, ProgramDataSource.class);
            // Reached only by DataSourceType constants that have no case above.
            default -> throw new JsonMappingException(jp, "Invalid value for the \"type\" property");
        };
    }
    
}
