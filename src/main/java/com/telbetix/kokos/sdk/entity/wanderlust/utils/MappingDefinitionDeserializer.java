/*
 * Builds a mapping definition by finding the data source definition it refers to and then picking
 * the mapping subclass registered for that data source's class. Per-deserialization state lives in
 * two context attributes, an id-to-class map and a default id, both filled by
 * DataSourcesDefinitionDeserializer while data sources are read. A static registry, filled through
 * registerMappingDefinitionType, links each data source class to its mapping class. A mapping
 * therefore resolves only if its data source was read earlier in the same context and both classes
 * were registered.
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
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityOavMappingDefinition;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class MappingDefinitionDeserializer extends JsonDeserializer<WanderlustEntityOavMappingDefinition> {

    /**
     * Attribute keys are prefixed with this class's name so they do not clash with other context
     * attributes.
     */
    public static final String DATA_SOURCE_DEFINITION_CLASSES_BY_ID_CONTEXT_ATTRIBUTE =
            MappingDefinitionDeserializer.class.getName() + ".dataSourceDefinitionClassesById";
    public static final String DEFAULT_DATA_SOURCE_DEFINITION_ID_CONTEXT_ATTRIBUTE =
            MappingDefinitionDeserializer.class.getName() + ".defaultDataSourceDefinitionId";

    /**
     * Keyed by the exact data source class; a subclass of a registered class finds nothing,
     * because lookup is a plain get.
     */
    private static final Map<Class<? extends DataSourceDefinition>, Class<? extends WanderlustEntityOavMappingDefinition>> MAPPING_DEFINITION_CLASSES =
            new ConcurrentHashMap<>();

    @Override
    public WanderlustEntityOavMappingDefinition deserialize(JsonParser jp, DeserializationContext ctx)
            throws IOException {
        WanderlustBootstrap.initialize();

        ObjectCodec codec = jp.getCodec();
        JsonNode node = codec.readTree(jp);

        JsonNode defIdNode = node.get("defId");
        String defId = defIdNode == null ? null : defIdNode.asText();
        if (defId == null || defId.isBlank()) {
            // Without "defId", the context default is used: e.g. after a data source with id
            // "main" was read, the mapping gets "main"; if none was read, it gets "default", which
            // then fails the id lookup below unless a data source resolved to "default".
            defId = getDefaultDataSourceDefinitionId(ctx);
            if (defId == null || defId.isBlank()) {
                throw new JsonMappingException(jp,
                        "Missing required \"defId\" property and no default datasource is defined");
            }
        }

        Map<String, Class<? extends DataSourceDefinition>> dataSourceDefinitionClasses =
                getDataSourceDefinitionClassesById(ctx);
        Class<? extends DataSourceDefinition> dataSourceDefinitionClass =
                dataSourceDefinitionClasses.get(defId);
        // The id must belong to a data source read earlier in this context; the sorted set keeps
        // the listed ids in a stable order.
        if (dataSourceDefinitionClass == null) {
            throw new JsonMappingException(jp,
                    "Invalid value for the \"defId\" property. Available ids: " + new TreeSet<>(dataSourceDefinitionClasses.keySet()));
        }

        Class<? extends WanderlustEntityOavMappingDefinition> definitionClass =
                MAPPING_DEFINITION_CLASSES.get(dataSourceDefinitionClass);
        if (definitionClass == null) {
            throw new JsonMappingException(jp,
                    "No WanderlustEntityOavMappingDefinition registered for datasource definition class: "
                            + dataSourceDefinitionClass.getName());
        }

        // An explicit "defId" bound from the JSON is kept; the resolved id is only filled in when
        // the binding left it blank.
        WanderlustEntityOavMappingDefinition definition = codec.treeToValue(node, definitionClass);
        if (definition.getDefId() == null || definition.getDefId().isBlank()) {
            definition.setDefId(defId);
        }

        return definition;
    }

    /**
     * Creates the map on first use and stores it on the context, so later callers get the same
     * instance and see each other's entries. A non-Map value under the key is replaced. TreeMap is
     * not synchronized and keeps ids sorted.
     */
    public static Map<String, Class<? extends DataSourceDefinition>> getDataSourceDefinitionClassesById(
            DeserializationContext ctx) {
        Object value = ctx.getAttribute(DATA_SOURCE_DEFINITION_CLASSES_BY_ID_CONTEXT_ATTRIBUTE);
        if (value instanceof Map) {
            return (Map<String, Class<? extends DataSourceDefinition>>) value;
        }

        Map<String, Class<? extends DataSourceDefinition>> map = new TreeMap<>();
        ctx.setAttribute(DATA_SOURCE_DEFINITION_CLASSES_BY_ID_CONTEXT_ATTRIBUTE, map);
        return map;
    }

    /**
     * Returns the stored id only if it is a non-blank String; otherwise it returns "default", so
     * the result is never null or blank.
     */
    public static String getDefaultDataSourceDefinitionId(DeserializationContext ctx) {
        Object value = ctx.getAttribute(DEFAULT_DATA_SOURCE_DEFINITION_ID_CONTEXT_ATTRIBUTE);
        if (value instanceof String && !((String) value).isBlank()) {
            return (String) value;
        }
        return "default";
    }

    /**
     * Blank or null ids are ignored, and an existing non-blank default is never overwritten, so
     * the first id set wins.
     */
    public static void setDefaultDataSourceDefinitionIdIfAbsent(DeserializationContext ctx,
            String dataSourceDefinitionId) {
        if (dataSourceDefinitionId == null || dataSourceDefinitionId.isBlank()) {
            return;
        }
        Object currentValue = ctx.getAttribute(DEFAULT_DATA_SOURCE_DEFINITION_ID_CONTEXT_ATTRIBUTE);
        if (!(currentValue instanceof String) || ((String) currentValue).isBlank()) {
            ctx.setAttribute(DEFAULT_DATA_SOURCE_DEFINITION_ID_CONTEXT_ATTRIBUTE, dataSourceDefinitionId);
        }
    }

    /**
     * Registering the same pair again does nothing; a different mapping class for an already
     * registered data source class throws and keeps the first.
     */
    public static void registerMappingDefinitionType(Class<? extends DataSourceDefinition> dataSourceDefinitionClass,
            Class<? extends WanderlustEntityOavMappingDefinition> mappingDefinitionClass) {
        Objects.requireNonNull(dataSourceDefinitionClass, "dataSourceDefinitionClass cannot be null");
        Objects.requireNonNull(mappingDefinitionClass, "mappingDefinitionClass cannot be null");

        Class<? extends WanderlustEntityOavMappingDefinition> previousClass =
                MAPPING_DEFINITION_CLASSES.putIfAbsent(dataSourceDefinitionClass, mappingDefinitionClass);
        if (previousClass != null && !previousClass.equals(mappingDefinitionClass)) {
            throw new IllegalStateException(
                    "Multiple MappingDefinition implementations registered for datasource definition class "
                            + dataSourceDefinitionClass.getName() + ": "
                            + previousClass.getName() + ", " + mappingDefinitionClass.getName());
        }
    }

}
