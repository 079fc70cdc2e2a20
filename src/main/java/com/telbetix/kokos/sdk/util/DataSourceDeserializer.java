package com.telbetix.kokos.sdk.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.GenericDataSource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Custom deserializer to support polymorphic {@link DataSource} objects.
 * <p>
 * In addition to supporting the typed implementations of {@link DataSource} which are packaged with the SDK, this implementation
 * leverages the service provider interface (SPI) - see {@link ServiceLoader} - to allow for runtime discovery of DataSource implementations.
 * <p>
 * In the case where we do not recognize the type of the declared datasource,
 * it is deserialized into a GenericDataSource instance.
 * </p>
 * To support the SPI model (see {@link ServiceLoader}), this implementation will load and instantiate
 * all DataSource implementations at runtime. In the event that different DataSource implementations register themselves with the same type, a runtime exception is thrown.
 * 
 */
public class DataSourceDeserializer extends JsonDeserializer<DataSource> {

    /**
     * Filled once when the class initializes. A type conflict then fails class initialization, so
     * no deserialization can run.
     */
    private static final Map<String, Class<? extends DataSource>> DATA_SOURCE_TYPES = loadDataSourceTypes();

    @Override
    public DataSource deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
        final ObjectCodec codec = jp.getCodec();
        // The whole tree is read first so "type" can be inspected before the target class is
        // chosen.
        final JsonNode node = codec.readTree(jp);

        // We require that all DataSource instances will provide a valid type definition
        if (node.get("type") == null || node.get("type").asText().isBlank()) {
            throw new JsonMappingException(jp, "Missing required \"type\" property");
        }

        final String type = node.get("type").asText();
        // Exact, case-sensitive match against the types the providers report.
        final Class<? extends DataSource> dataSourceClass = DATA_SOURCE_TYPES.get(type);
        if (dataSourceClass == null) {
            // Unregistered types still deserialize, as GenericDataSource.
            return codec.treeToValue(node, GenericDataSource.class);
        } else {
            return codec.treeToValue(node, dataSourceClass);
        }
    }

    private static Map<String, Class<? extends DataSource>> loadDataSourceTypes() {
        final Map<String, Class<? extends DataSource>> result = new HashMap<>();
        final ServiceLoader<DataSource> serviceLoader = ServiceLoader.load(DataSource.class);
        // ServiceLoader instantiates every provider, each needing a public no-arg constructor,
        // just to call getType().
        for (final DataSource dataSource : serviceLoader) {
            final String type = dataSource.getType();
            final Class<? extends DataSource> previousClass = result.putIfAbsent(type, dataSource.getClass());
            if (previousClass == null) {
                continue;
            }

            // The same class seen twice for a type is tolerated; only two different classes for
            // one type conflict.
            if (!previousClass.equals(dataSource.getClass())) {
                throw new IllegalStateException("Multiple DataSource implementations registered for type " + type + ": " + previousClass.getName() + ", " + dataSource.getClass().getName());
            }
        }

        // Read-only, since it is shared by every deserializer instance.
        return Collections.unmodifiableMap(result);
    }
}
