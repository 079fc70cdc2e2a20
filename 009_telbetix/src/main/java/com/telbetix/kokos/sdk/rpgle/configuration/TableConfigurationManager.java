/*
 * Turns the table_definition.yaml files in an app's source libraries into ConnectionConfig
 * entries, one per table name. load walks the libraries in map order, resolves variables in each
 * file's text, parses it, and hands each table group to convertToConnectionConfig. That method
 * looks up the group's data source and builds a relational or document config. The first
 * definition of a name wins. An error in a file is logged and stops the rest of that file, but
 * tables taken from it before the error stay.
 */
package com.telbetix.kokos.sdk.rpgle.configuration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.dbnative.ConnectionConfig;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;
import com.telbetix.kokos.sdk.variable.VariableManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableConfigurationManager {

    /**
     * Property key under which a document source's database name is passed in ConnectionConfig.
     */
    public static final String DATABASE_NAME_KEY_DOCUMENT_DATABASE = "database";
    private static final Logger LOGGER = LoggerFactory.getLogger(TableConfigurationManager.class);
    private static final String TABLE_DEFINITION_FILENAME = "table_definition.yaml";

    public static List<ConnectionConfig> load(LinkedHashMap<String, SourceLibrary> libraries, Map<String, DataSource> dataSourceMap) throws Exception {
        Map<String, ConnectionConfig> configs = new LinkedHashMap<>();
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // With no libraries the result is an empty list, and ConfigurationManager then creates no
        // scope for the app.
        if (!libraries.isEmpty()) {
            List<SourceLibrary> libraryList = new ArrayList<>(libraries.values());
            for (SourceLibrary lib : libraryList) {
                // Libraries without the file are skipped without logging.
                Path tableDefinitionPath = lib.getPath().resolve(TABLE_DEFINITION_FILENAME);
                if (Files.exists(tableDefinitionPath)) {
                    try {
                        String content = Files.readString(tableDefinitionPath, StandardCharsets.UTF_8);
                        // resolve variable
                        String contentEvaluated = VariableManager.resolve(content);
                        // The YAML is parsed from the variable-resolved text, not from the raw
                        // file content.
                        TableDefinitionYaml def = mapper.readValue(contentEvaluated, TableDefinitionYaml.class);
                        for (TableYaml t : def.getTables()) {
                            for (Map.Entry<String, ConnectionConfig> entry : convertToConnectionConfig(t, dataSourceMap).entrySet()) {
                                // putIfAbsent keeps the earliest entry: if two libraries both
                                // define table T, the one met first in map order is used.
                                configs.putIfAbsent(entry.getKey(), entry.getValue());
                            }
                        }
                    } catch (Exception e) {
                        // Failures are caught per file, so one bad library does not stop the
                        // others.
                        LOGGER.error("Error during reading table definition located into: {}", tableDefinitionPath, e);
                    }
                }
            }
        }
        // Table names are dropped as keys here, but each ConnectionConfig carries its own name as
        // its first field.
        return new ArrayList<>(configs.values());
    }

    private static Map<String, ConnectionConfig> convertToConnectionConfig(TableYaml table, Map<String, DataSource> dataSourceMap) throws Exception {
        Map<String, ConnectionConfig> configs = new LinkedHashMap<>();
        // An unknown data source id throws, and load catches and logs it.
        if (dataSourceMap.containsKey(table.getDataSourceId())) {
            DataSource ds = dataSourceMap.get(table.getDataSourceId());
            switch (ds.getType()) {
                case RELATIONAL_DATABASE:
                    RelationalDatabaseDataSource relationalDatabase = ds.asRelationalDatabase();
                    for (String tableName : table.getNames()) {
                        configs.put(tableName, new ConnectionConfig(
                                tableName,
                                "jdbc:" + relationalDatabase.getUri(),
                                relationalDatabase.getUsername() != null ? relationalDatabase.getUsername() : "",
                                relationalDatabase.getPassword() != null ? relationalDatabase.getPassword() : "",
                                relationalDatabase.getDriver() != null ? relationalDatabase.getDriver() : "",
                                null,
                                relationalDatabase.getProperties() != null ? relationalDatabase.getProperties() : new HashMap<>()));
                    }
                    break;
                case DOCUMENT_DATABASE:
                    DocumentDatabaseDataSource documentDatabase = ds.asDocumentDatabase();
                    for (String tableName : table.getNames()) {
                        // Document sources use the URI as it is, with no credentials or driver.
                        // Map.of throws NullPointerException on a null database name, which load
                        // catches.
                        configs.put(tableName, new ConnectionConfig(
                                tableName,
                                documentDatabase.getUri(),
                                "",
                                "",
                                "",
                                null,
                                Map.of(DATABASE_NAME_KEY_DOCUMENT_DATABASE, documentDatabase.getDatabase())));
                    }
                    break;
                // Other types are logged and add no configs for this group.
                default:
                    LOGGER.error("data source type {} not handled yet in table definition", ds.getType());
            }
        } else {
            throw new Exception("table doesn't match with data sources");
        }
        return configs;
    }
}
