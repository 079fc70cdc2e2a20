/*
 * Builds a data source definition from a JSON object by picking the concrete subclass registered
 * for its "type" field, then gives it a resolved id. Each id and its class are recorded in a map
 * stored on the deserialization context, which MappingDefinitionDeserializer later reads. The
 * first id recorded in a context becomes the default id that mapping definitions without "defId"
 * fall back to, so data sources must be read before such mappings in the same context. Types must
 * be registered through registerDataSourceDefinitionType before any JSON naming them is read.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustBootstrap;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class DataSourcesDefinitionDeserializer extends JsonDeserializer<DataSourceDefinition> {

    /**
     * Static registry from "type" value to subclass, shared by every instance and thread; entries
     * are only added, never removed or replaced.
     */
    private static final Map<String, Class<? extends DataSourceDefinition>> DATA_SOURCE_DEFINITION_TYPES = 
            new ConcurrentHashMap<>();

    @Override
    public DataSourceDefinition deserialize(JsonParser jp, DeserializationContext ctx)
            throws IOException {
        WanderlustBootstrap.initialize();

        ObjectCodec codec = jp.getCodec();
        // Taken while the parser is still at the start of the object, before readTree consumes it.
        String currentName = jp.currentName();
        JsonNode node = codec.readTree(jp);

        // Id resolution order: a non-blank "id" field, then the enclosing property name unless it
        // is "dataSourceDefinition", else "default"; e.g. {"type":"x"} under property "main" gets
        // id "main", but under "dataSourceDefinition" it gets "default".
        String definitionId = null;
        if (node.get("id") != null && !node.get("id").asText().isBlank()) {
            definitionId = node.get("id").asText();
        } else if (currentName != null && !currentName.isBlank() && !"dataSourceDefinition".equals(currentName)) {
            // Fall back to the name of the enclosing property
            definitionId = currentName;
        } else {
            definitionId = "default";
        }

        // A blank "type" is treated the same as a missing one.
        if (node.get("type") == null || node.get("type").asText().isBlank()) {
            throw new JsonMappingException(jp, "Missing required \"type\" property");
        }

        String type = node.get("type").asText();
        Class<? extends DataSourceDefinition> definitionClass = DATA_SOURCE_DEFINITION_TYPES.get(type);
        if (definitionClass == null) {
            // The TreeSet sorts the registered types so the error message lists them in a stable
            // order.
            throw new JsonMappingException(jp,
                    "Invalid value for the \"type\" property. Available types: " + new TreeSet<>(DATA_SOURCE_DEFINITION_TYPES.keySet()));
        }

        // The whole node, including "type" and "id", is bound to the concrete class; the resolved
        // id is then set explicitly, so a fallback id overrides whatever the binding produced.
        DataSourceDefinition definition = codec.treeToValue(node, definitionClass);
        definition.setId(definitionId);

        Map<String, Class<? extends DataSourceDefinition>> classesById =
                MappingDefinitionDeserializer.getDataSourceDefinitionClassesById(ctx);
        // Reusing an id with the same class is accepted, but reusing it with a different class
        // fails; e.g. two nameless definitions that both resolve to "default" with different
        // classes raise this error.
        Class<? extends DataSourceDefinition> previousClass = classesById.putIfAbsent(definitionId, definitionClass);
        if (previousClass != null && !previousClass.equals(definitionClass)) {
            throw new JsonMappingException(jp,
                    "Multiple DataSourceDefinition implementations registered for id " + definitionId
                            + ": " + previousClass.getName() + ", " + definitionClass.getName());
        }
        // Only the first id recorded in this context becomes the default; later calls leave it
        // unchanged.
        MappingDefinitionDeserializer.setDefaultDataSourceDefinitionIdIfAbsent(ctx, definitionId);

        return definition;
    }

    /**
     * Registering the same type and class again does nothing; a conflicting class throws and the
     * first registration stays in place.
     */
    public static void registerDataSourceDefinitionType(String type,
            Class<? extends DataSourceDefinition> definitionClass) {
        if (type == null || type.isBlank()) {
            throw new IllegalArgumentException("type cannot be null or blank");
        }
        Objects.requireNonNull(definitionClass, "definitionClass cannot be null");

        Class<? extends DataSourceDefinition> previousClass = DATA_SOURCE_DEFINITION_TYPES.putIfAbsent(type, definitionClass);
        if (previousClass != null && !previousClass.equals(definitionClass)) {
            throw new IllegalStateException("Multiple DataSourceDefinition implementations registered for type "
                    + type + ": " + previousClass.getName() + ", " + definitionClass.getName());
        }
    }

}
