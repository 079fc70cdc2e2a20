/*
 * Builds the map of data sources, keyed by id, that an app can use. It reads a YAML definition
 * file from each source library, resolves runtime variables in its text and deserializes the
 * entries into DataSource subtypes. adjustDataSourceAttributes then fills in the attributes
 * derived from each URI: id, JDBC driver, credentials, host, port and database. The same
 * adjustment runs again after replaceVariablesInDatasources substitutes variables, and inside the
 * factories of the standard relational, document and key-value sources. Those factories take their
 * URIs from environment variables, with local defaults, and in loadAtRuntime they replace file
 * entries of the same id.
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
import com.telbetix.kokos.sdk.model.datasource.MessageBrokerDataSource;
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

    public static final String DATA_SOURCE_DEFINITION_FILENAME = "data_source_definition.yaml";

    public static final String DATA_RELATIONAL_DB_DATASOURCE_ID = "_data_relational_db";
    public static final String DATA_DOCUMENT_DB_DATASOURCE_ID = "_data_document_db";
    public static final String DATA_KEY_VALUE_DB_DATASOURCE_ID = "_data_keyvalue_db";

    /**
     * Same as loadAtRuntime with no user, so variable resolution in the definition files is given
     * a null user.
     */
    public static Map<String, DataSource> load(LinkedHashMap<String, SourceLibrary> libraries) throws Exception {
        return loadAtRuntime(libraries, null);
    }

    /**
     * Libraries are read in reverse insertion order and each file's entries are put over the
     * earlier ones, so on a duplicate id the library inserted first wins. With libraries A then B
     * both defining "db", B is read first and A's "db" replaces it. An empty libraries map yields
     * only the three standard sources.
     */
    public static Map<String, DataSource> loadAtRuntime(LinkedHashMap<String, SourceLibrary> libraries, KokosUser user) throws Exception {
        // recuperare tutti i data source tag di tutte le librerie di sources. Se in una libreria di source, in un determinato nodo, non e' presente
        // nessun data source tag si utilizzeranno quelli del livello inferiore.
        Map<String, DataSource> dataSources = new HashMap<>();

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false); // Ignora eventuali proprietà sconosciute

        SimpleModule module = new SimpleModule();
        // Registered so that each map value is built by DataSourceDeserializer rather than by
        // Jackson's default handling of the declared DataSource type.
        module.addDeserializer(DataSource.class, new DataSourceDeserializer());
        mapper.registerModule(module);

        if (!libraries.isEmpty()) {
            List<SourceLibrary> reversedList = new ArrayList<>(libraries.values());
            Collections.reverse(reversedList);

            for (SourceLibrary lib : reversedList) {
                Path dataSourcePath = lib.getPath().resolve(DATA_SOURCE_DEFINITION_FILENAME);
                // A library without the file is skipped. A file that fails to be read, resolved or
                // parsed stops the whole load, with its path in the message.
                if (Files.exists(dataSourcePath)) {
                    try {
                        // Legge il contenuto del file sostituendo i riferimenti alle variabili con i loro valori
                        String content = Files.readString(dataSourcePath, StandardCharsets.UTF_8);
                        // Variables are replaced in the raw text before parsing, so substituted
                        // values are parsed as YAML together with the rest of the file.
                        String contentEvaluated = VariableManager.resolveRuntimeVariables(content, user);


                        Map<String, DataSource> map = mapper.readValue(contentEvaluated, new TypeReference<Map<String, DataSource>>() {
                        });
                        // The map key becomes the id, overwriting any id written inside the entry
                        // itself.
                        map.forEach(DataSourceConfigurationManager::adjustDataSourceAttributes);
                        dataSources.putAll(map);
                    } catch (Exception e) {
                        throw new Exception("Error during reading data source mapping located into: " + dataSourcePath, e);
                    }
                }
            }
        }

        // inserisco nelle datasource dell'applicazione i tre tipi di database "standard" presenti nell'infrastruttura (relazionale, document, key
        // value)
        Map<String, DataSource> defaultDatasources = new HashMap<>();
        RelationalDatabaseDataSource relationalDbDs = getStandardRelationalDBDataSource();
        DocumentDatabaseDataSource documentDbDs = getStandardDocumentDBDataSource();
        KeyValueDatabaseDataSource keyValueDbDs = getStandardKeyValueDBDataSource();
        defaultDatasources.put(relationalDbDs.getId(), relationalDbDs);
        defaultDatasources.put(documentDbDs.getId(), documentDbDs);
        defaultDatasources.put(keyValueDbDs.getId(), keyValueDbDs);
        // Added last, so a library entry that uses one of the three reserved ids is replaced by
        // the standard source.
        dataSources.putAll(defaultDatasources);

        return dataSources;
    }

    /**
     * Mutates ds in place. Types are matched by comparing getType with the enum name, so any type
     * other than relational or key-value, such as a document database, only gets its id set.
     */
    protected static void adjustDataSourceAttributes(String dsId, DataSource ds) {
        ds.setId(dsId);

        if (ds.getType().equals(DataSourceType.RELATIONAL_DATABASE.name())) {
            URI uri;
            try {
                uri = new URI(ds.asRelationalDatabase().getUri());

                if (ds.asRelationalDatabase().getProperties() != null && !ds.asRelationalDatabase().getProperties().isEmpty()) {
                    //nell'uri ho sia parametri diretti nel campo 'properties', sia parametri espressi nella stringa di query dell'uri stesso. Unisco tutto nell'uri
                    Map<String, String> params = uri.getQuery() != null ? parseQuery(uri.getQuery()) : new HashMap<>();
                    params.putAll(ds.asRelationalDatabase().getProperties());

                    String query = createQuery(params);

                    // The seven-argument URI constructor quotes characters that are not legal in a
                    // query, so merged values need no encoding beforehand.
                    uri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), query, uri.getFragment());
                    ds.asRelationalDatabase().setUri(uri.toString());

                }

                // The driver is looked up from the scheme of the possibly rebuilt URI. An unknown
                // scheme only logs a warning and leaves the driver unset.
                RelationalDatabaseDataSource.JDBCDriver driver = RelationalDatabaseDataSource.JDBCDriver.getDriverClassName(uri.getScheme());
                if (driver == null) {
                    LOGGER.warn("Driver not found for {} for data source {}", uri.getScheme(), ds.getDescription());
                } else {
                    ds.asRelationalDatabase().setDriver(driver.driverClassName);

                    // Applies only when no username is configured. User and password are read from
                    // the merged query, so they may come from the properties map as well. A
                    // missing key sets null.
                    if (driver.equals(RelationalDatabaseDataSource.JDBCDriver.postgresql) && ds.asRelationalDatabase().getUsername() == null && uri.getQuery() != null) {

                        //per postgresql le credenziali presenti nella query dell'uri vengono passate a parte al driver
                        Map<String, String> prop = parseQuery(uri.getQuery());
                        ds.asRelationalDatabase().setUsername(prop.get("user"));
                        ds.asRelationalDatabase().setPassword(prop.get("password"));
                    }

                }

            } catch (URISyntaxException e) {
                // A malformed URI is logged, not thrown. The data source keeps its id and the
                // fields it already had, and loading goes on.
                LOGGER.warn("wrong uri syntax for relational database data source:  {}", ds.getDescription());
            }
        }

        if (ds.getType().equals(DataSourceType.KEY_VALUE_DATABASE.name())) {

            // An absent or blank URI leaves every field as configured. Below, each URI part
            // overrides its field only when that part is present.
            if (ds.asKeyValueDatabase().getUri() != null && !ds.asKeyValueDatabase().getUri().isBlank()) {
                URI uri;
                try {
                    uri = new URI(ds.asKeyValueDatabase().getUri());

                    if (uri.getHost() != null && !uri.getHost().isBlank()) {
                        ds.asKeyValueDatabase().setHost(uri.getHost());
                    }

                    // URI.getPort returns -1 when the URI has no port, so the configured port
                    // stays in that case.
                    if (uri.getPort() > 0) {
                        ds.asKeyValueDatabase().setPort(Integer.toString(uri.getPort()));
                    }

                    if (uri.getUserInfo() != null && !uri.getUserInfo().isBlank()) {
                        // User info without a colon gives a null pair, so neither user nor
                        // password is set. "u:p:q" gives user "u" and password "p:q".
                        Map.Entry<String, String> credentials = parseUserInfo(uri.getUserInfo());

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
    }

    /**
     * Splits on '&' and then at the first '=': "a=1&b=x=y&c" gives {a: 1, b: "x=y"}, and c is
     * dropped because it has no '='. Values are not decoded, and a repeated key keeps its last
     * value.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> properties = new HashMap<>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                String key = keyValue[0];
                String value = keyValue[1];
                properties.put(key, value);
            }
        }
        return properties;
    }

    /**
     * Joins the entries as key=value separated by '&', unencoded and in the map's iteration order.
     * An empty map gives "".
     */
    private static String createQuery(Map<String, String> params) {
        StringBuilder queryString = new StringBuilder();
        boolean firstParam = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (!firstParam) {
                queryString.append("&");
            }

            queryString.append(key);
            queryString.append("=");
            queryString.append(value);

            firstParam = false;
        }

        return queryString.toString();
    }

    private static Map.Entry<String, String> parseUserInfo(String userInfo) {
        if (userInfo != null && userInfo.contains(":")) {
            String[] parts = userInfo.split(":", 2);
            return new AbstractMap.SimpleEntry<>(parts[0], parts[1]);
        } else {
            return new AbstractMap.SimpleEntry<>(null, null);
        }
    }

    public static Map<String, DataSource> replaceVariablesInDatasources(Map<String, DataSource> dataSources, Map<String, String> variables) {
        // The copy is shallow, so resolveVariables mutates the same DataSource objects held by the
        // input map. The returned map therefore carries the resolved values, and the parts taken
        // from each URI (driver, host, port, credentials, database) are derived again from them.
        Map<String, DataSource> replacedDataSources = new HashMap<>(dataSources);
        replacedDataSources.forEach((id, ds) -> ds.resolveVariables(variables));
        replacedDataSources.forEach(DataSourceConfigurationManager::adjustDataSourceAttributes);

        return dataSources;
    }

    public static RelationalDatabaseDataSource getStandardRelationalDBDataSource() {
        RelationalDatabaseDataSource relationalDatabaseDataSource = new RelationalDatabaseDataSource();
        relationalDatabaseDataSource.setId(DATA_RELATIONAL_DB_DATASOURCE_ID);
        relationalDatabaseDataSource.setDescription("Data standard relational database (Postgres)");
        // The URI comes from DATA_RELATIONAL_DB_DATASOURCE_URI when that variable is set,
        // otherwise from the local default. The adjustment then derives the driver from the URI's
        // scheme.
        relationalDatabaseDataSource.setUri(Optional.ofNullable(System.getenv("DATA_RELATIONAL_DB_DATASOURCE_URI")).orElse("postgresql://localhost:5432/postgres"));
        adjustDataSourceAttributes(relationalDatabaseDataSource.getId(), relationalDatabaseDataSource);
        return relationalDatabaseDataSource;
    }

    public static DocumentDatabaseDataSource getStandardDocumentDBDataSource() {
        DocumentDatabaseDataSource documentDatabaseDataSource = new DocumentDatabaseDataSource();
        documentDatabaseDataSource.setId(DATA_DOCUMENT_DB_DATASOURCE_ID);
        documentDatabaseDataSource.setDescription("Data standard document database");
        documentDatabaseDataSource.setUri(Optional.ofNullable(System.getenv("DATA_DOCUMENT_DB_DATASOURCE_URI")).orElse("mongodb://localhost:27017"));
        // adjustDataSourceAttributes has no branch for this type and only sets the id again, so
        // this fixed database name is kept.
        documentDatabaseDataSource.setDatabase("data_shared");
        adjustDataSourceAttributes(documentDatabaseDataSource.getId(), documentDatabaseDataSource);
        return documentDatabaseDataSource;
    }

    public static KeyValueDatabaseDataSource getStandardKeyValueDBDataSource() {
        KeyValueDatabaseDataSource keyValueDatabaseDataSource = new KeyValueDatabaseDataSource();
        keyValueDatabaseDataSource.setId(DATA_KEY_VALUE_DB_DATASOURCE_ID);
        keyValueDatabaseDataSource.setDescription("Data standard key value database");
        keyValueDatabaseDataSource.setUri(Optional.ofNullable(System.getenv("DATA_KEY_VALUE_DB_DATASOURCE_URI")).orElse("redis://localhost:6379"));
        // Set before the adjustment, which replaces it only when the URI has a path. The default
        // URI has none, so "0" stays, while an environment URI ending in "/3" yields "3".
        keyValueDatabaseDataSource.setDatabase("0");
        adjustDataSourceAttributes(keyValueDatabaseDataSource.getId(), keyValueDatabaseDataSource);
        return keyValueDatabaseDataSource;
    }

    public static final String DATA_MESSAGE_BROKER_DATASOURCE_ID = "_data_message_broker";

    /**
     * The infrastructure's RabbitMQ, from RABBITMQ_HOST, RABBITMQ_PORT, RABBITMQ_USER and
     * RABBITMQ_PWD (defaults: localhost, 5672, guest, guest).
     */
    public static MessageBrokerDataSource getStandardMessageBrokerDataSource() {
        MessageBrokerDataSource messageBrokerDataSource = new MessageBrokerDataSource();
        messageBrokerDataSource.setId(DATA_MESSAGE_BROKER_DATASOURCE_ID);
        messageBrokerDataSource.setDescription("Data standard message broker (RabbitMQ)");
        // Environment values are inserted into the URI unencoded. Unlike the other three standard
        // sources, this one is not passed through adjustDataSourceAttributes.
        messageBrokerDataSource.setUri(String.format("amqp://%s:%s@%s:%s",
                Optional.ofNullable(System.getenv("RABBITMQ_USER")).orElse("guest"),
                Optional.ofNullable(System.getenv("RABBITMQ_PWD")).orElse("guest"),
                Optional.ofNullable(System.getenv("RABBITMQ_HOST")).orElse("localhost"),
                Optional.ofNullable(System.getenv("RABBITMQ_PORT")).orElse("5672")));
        return messageBrokerDataSource;
    }
}
