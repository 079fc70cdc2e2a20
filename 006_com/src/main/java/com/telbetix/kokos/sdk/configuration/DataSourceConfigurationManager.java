/*
 * Loads data source definitions from an app's libraries and normalises them. loadAtRuntime reads
 * each library's data_source_definition.yaml, resolves runtime variables against an optional user,
 * and parses the text into id-to-DataSource entries through DataSourceDeserializer. The entries
 * are merged so that the first library in the map wins on duplicate ids. Every entry passes
 * through adjustDataSourceAttributes, which sets the map key as the id, merges extra properties
 * into relational URIs and picks a JDBC driver, and copies host, port, credentials and database
 * out of key-value URIs. The two standard data sources go through the same adjustment.
 */
package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.DataSourceType;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;
import com.telbetix.kokos.sdk.util.DataSourceDeserializer;
import com.telbetix.kokos.sdk.variable.VariableManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceConfigurationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceConfigurationManager.class);

    /**
     * Looked up in the root directory of each library; a library without this file is skipped.
     */
    public static final String DATA_SOURCE_DEFINITION_FILENAME = "data_source_definition.yaml";
    public static final String DATA_DOCUMENT_DB_DATASOURCE_ID = "_data_document_db";
    public static final String DATA_KEY_VALUE_DB_DATASOURCE_ID = "_data_keyvalue_db";

    /**
     * Load-time entry point that passes a null user, used while the apps are being built.
     */
    public static Map<String, DataSource> load(LinkedHashMap<String, SourceLibrary> libraries) throws Exception {
        return loadAtRuntime(libraries, null);
    }

    /**
     * Returns a new HashMap on each call; an empty library map gives an empty result.
     */
    public static Map<String, DataSource> loadAtRuntime(LinkedHashMap<String, SourceLibrary> libraries, KokosUser user)
            throws Exception {
        final Map<String, DataSource> dataSources = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        SimpleModule module = new SimpleModule();
        module.addDeserializer(DataSource.class, new DataSourceDeserializer());
        mapper.registerModule(module);

        if (!libraries.isEmpty()) {
            List<SourceLibrary> reversedList = new ArrayList<>(libraries.values());
            // Libraries are visited last to first and each file is merged with putAll. For [app,
            // shared], shared is applied first and app then overwrites any duplicate ids.
            Collections.reverse(reversedList);
            for (SourceLibrary lib : reversedList) {
                Path dataSourcePath = lib.getPath().resolve(DATA_SOURCE_DEFINITION_FILENAME);

                if (Files.exists(dataSourcePath)) {
                    try {
                        String content = Files.readString(dataSourcePath, StandardCharsets.UTF_8);
                        // Variables are resolved in the raw text before parsing, so they can
                        // appear anywhere in the YAML.
                        String contentEvaluated = VariableManager.resolveRuntimeVariables(content, user);

                        Map<String, DataSource> map = mapper.readValue(contentEvaluated,
                                new TypeReference<Map<String, DataSource>>() {
                                });
                        // The adjustment mutates the parsed objects in place before they are
                        // merged.
                        map.forEach(DataSourceConfigurationManager::adjustDataSourceAttributes);
                        dataSources.putAll(map);
                    } catch (Exception e) {
                        // Any read, resolve or parse error aborts the whole load, and the cause is
                        // wrapped with the file path. Entries from files already merged are not
                        // returned.
                        throw new Exception(
                                "Error during reading data source mapping located into: " + dataSourcePath, e);
                    }
                }
            }
        }

        return dataSources;
    }

    /**
     * Called for every parsed entry and for both standard sources, and acts only on the branch
     * matching the type. If the URI cannot be parsed, the object keeps only its new id.
     */
    protected static void adjustDataSourceAttributes(String dsId, DataSource ds) {
        // The key in the YAML map becomes the id, overwriting any id the entry itself carried.
        ds.setId(dsId);

        if (ds.getType().equals(DataSourceType.RELATIONAL_DATABASE)) {
            try {
                URI uri = new URI(ds.asRelationalDatabase().getUri());

                if (ds.asRelationalDatabase().getProperties() != null
                        && !ds.asRelationalDatabase().getProperties().isEmpty()) {
                    // Existing query parameters are kept, and properties with the same name
                    // replace them. Query "a=1&b=2" with properties {b=3} gives a=1 and b=3,
                    // joined in HashMap iteration order.
                    Map<String, String> params = uri.getQuery() != null ? parseQuery(uri.getQuery()) : new HashMap<>();
                    params.putAll(ds.asRelationalDatabase().getProperties());

                    String query = createQuery(params);
                    // The multi-argument URI constructor quotes characters that are illegal in a
                    // URI, so property values do not go in raw.
                    uri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(),
                            query,
                            uri.getFragment());
                    ds.asRelationalDatabase().setUri(uri.toString());
                }

                // The driver is chosen from the scheme of the URI, which may have been rebuilt
                // above. An unknown scheme leaves the driver unset after a warning.
                RelationalDatabaseDataSource.JDBCDriver driver = RelationalDatabaseDataSource.JDBCDriver
                        .getDriverClassName(uri.getScheme());

                if (driver == null) {
                    LOGGER.warn("Driver not found for {} for data source {}", uri.getScheme(), ds.getDescription());
                } else {
                    ds.asRelationalDatabase().setDriver(driver.driverClassName);

                    if (driver.equals(RelationalDatabaseDataSource.JDBCDriver.postgresql)) {

                        // This reads the rebuilt URI, so a user and password given as properties
                        // are picked up too. An explicit username is never overwritten, and a
                        // missing key sets null.
                        if (ds.asRelationalDatabase().getUsername() == null && uri.getQuery() != null) {
                            Map<String, String> prop = parseQuery(uri.getQuery());
                            ds.asRelationalDatabase().setUsername(prop.get("user"));
                            ds.asRelationalDatabase().setPassword(prop.get("password"));
                        }
                    }
                }
            } catch (URISyntaxException e) {
                // The id is already set; the URI and driver stay as they were when the error
                // occurred.
                LOGGER.warn("wrong uri syntax for relational database data source:  {}", ds.getDescription());
            }
        }

        // Key-value sources without a URI keep their own host, port, user, password and database.
        if (ds.getType().equals(DataSourceType.KEY_VALUE_DATABASE)
                && ds.asKeyValueDatabase().getUri() != null
                && !ds.asKeyValueDatabase().getUri().isBlank()) {
            try {
                URI uri = new URI(ds.asKeyValueDatabase().getUri());

                if (uri.getHost() != null && !uri.getHost().isBlank()) {
                    ds.asKeyValueDatabase().setHost(uri.getHost());
                }

                // getPort returns -1 when the URI has no port, so in that case the configured port
                // is kept.
                if (uri.getPort() > 0) {
                    ds.asKeyValueDatabase().setPort(Integer.toString(uri.getPort()));
                }

                if (uri.getUserInfo() != null && !uri.getUserInfo().isBlank()) {
                    Map.Entry<String, String> credentials = parseUserInfo(uri.getUserInfo());

                    // parseUserInfo returns nulls when there is no colon, so a user info of just
                    // "name" sets neither the user nor the password.
                    if (credentials.getKey() != null && !credentials.getKey().isBlank()) {
                        ds.asKeyValueDatabase().setUser(credentials.getKey());
                    }

                    if (credentials.getValue() != null && !credentials.getValue().isBlank()) {
                        ds.asKeyValueDatabase().setPassword(credentials.getValue());
                    }

                }

                if (uri.getPath() != null && !uri.getPath().isBlank() && !uri.getPath().equals("/")) {
                    ds.asKeyValueDatabase().setDatabase(uri.getPath().substring(1));
                }
            } catch (URISyntaxException e) {
                LOGGER.warn("wrong uri syntax for key value database data source:  {}", ds.getDescription());
            }
        }
    }

    /**
     * Splits on "&" and then on the first "=", with no percent decoding. "a=1&flag&b=" gives {a=1,
     * b=""}: a pair without "=" is dropped, and a repeated key keeps its last value.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> properties = new HashMap<>();
        String[] pairs = query.split("&");

        for (String pair : pairs) {
            String[] keyValue = pair.split("=", 2); // Limit of 2 to allow for values containing '='
            if (keyValue.length == 2) {
                String key = keyValue[0];
                String value = keyValue[1];

                properties.put(key, value);
            }
        }
        return properties;
    }

    /**
     * Reverses parseQuery without any encoding. The pair order follows the map's iteration, and an
     * empty map gives "".
     */
    private static String createQuery(Map<String, String> params) {
        StringBuilder queryString = new StringBuilder();
        boolean firstParam = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // Add '&' separator for subsequent parameters
            if (!firstParam) {
                queryString.append("&");
            }

            // Append key and value
            queryString.append(key);
            queryString.append("=");
            queryString.append(value);

            firstParam = false;
        }
        return queryString.toString();
    }

    /**
     * "u:p:q" gives the user "u" and the password "p:q".
     */
    private static Map.Entry<String, String> parseUserInfo(String userInfo) {
        // The user info is expected to be in the format "username:password"
        if (userInfo != null && userInfo.contains(":")) {
            String[] parts = userInfo.split(":", 2); // Split only on the first ':'
            return new AbstractMap.SimpleEntry<>(parts[0], parts[1]);
        }
        // Handle cases where there's no username/password or an invalid format
        return new AbstractMap.SimpleEntry<>(null, null);
    }

    /**
     * Builds a new object on each call. The environment variable replaces the default URI, and an
     * empty value is used as given rather than falling back.
     */
    public static DocumentDatabaseDataSource getStandardDocumentDBDataSource() {

        DocumentDatabaseDataSource documentDatabaseDataSource = new DocumentDatabaseDataSource();
        documentDatabaseDataSource.setId(DATA_DOCUMENT_DB_DATASOURCE_ID);
        documentDatabaseDataSource.setDescription("Data standard document database");
        documentDatabaseDataSource.setUri(Optional.ofNullable(System.getenv("DATA_DOCUMENT_DB_DATASOURCE_URI"))
                .orElse("mongodb://localhost:27017"));
        // The database name is fixed rather than taken from the URI.
        documentDatabaseDataSource.setDatabase("_DATA");
        adjustDataSourceAttributes(documentDatabaseDataSource.getId(), documentDatabaseDataSource);

        return documentDatabaseDataSource;
    }

    public static KeyValueDatabaseDataSource getStandardKeyValueDBDataSource() {

        KeyValueDatabaseDataSource keyValueDatabaseDataSource = new KeyValueDatabaseDataSource();
        keyValueDatabaseDataSource.setId(DATA_KEY_VALUE_DB_DATASOURCE_ID);
        keyValueDatabaseDataSource.setDescription("Data standard key value database");
        // Port 6379 (Redis) in the fallback URI gets copied into the port field by
        // adjustDataSourceAttributes.
        keyValueDatabaseDataSource
                .setUri(Optional.ofNullable(System.getenv("DATA_KEY_VALUE_DB_DATASOURCE_URI"))
                        .orElse("redis://localhost:6379"));
        keyValueDatabaseDataSource.setDatabase("0");
        adjustDataSourceAttributes(keyValueDatabaseDataSource.getId(), keyValueDatabaseDataSource);

        return keyValueDatabaseDataSource;
    }
}
