/*
 * Builds one ConnectionConfig per table name by reading a table definition YAML file from each
 * source library. Each file is first passed through variable resolution. Each table entry is then
 * matched to a data source by id. Results keep library order, and the first definition of a table
 * name is the one returned.
 */
package com.telbetix.kokos.sdk.rpgle.configuration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.dbnative.ConnectionConfig;
import com.telbetix.dbnative.PoolConfig;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.DataSourcePoolConfig;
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
    private static final Logger LOGGER = LoggerFactory.getLogger(TableConfigurationManager.class);
    private static final String TABLE_DEFINITION_FILENAME = "table_definition.yaml";

    public static final String DATABASE_NAME_KEY_DOCUMENT_DATABASE = "database";

    /**
     * Unknown YAML keys are ignored. An empty library map, or libraries without the file, yield an
     * empty list.
     */
    public static List<ConnectionConfig> load(LinkedHashMap<String, SourceLibrary> libraries, Map<String, DataSource> dataSourceMap) throws Exception {
        Map<String, ConnectionConfig> configs = new LinkedHashMap<>();
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        if (!libraries.isEmpty()) {
            // The list keeps the map's insertion order; combined with
            // putIfAbsent, the first library that defines a table wins.
            List<SourceLibrary> libraryList = new ArrayList<>(libraries.values());
            for (SourceLibrary lib : libraryList) {
                Path tableDefinitionPath = lib.getPath().resolve(TABLE_DEFINITION_FILENAME);
                // A library without the file is skipped silently.
                if (Files.exists(tableDefinitionPath)) {
                    try {
                        String content = Files.readString(tableDefinitionPath, StandardCharsets.UTF_8);
                        // Placeholders are resolved on the raw text before parsing, so they can
                        // appear anywhere in the YAML.
                        String contentEvaluated = VariableManager.resolve(content);
                        TableDefinitionYaml def = mapper.readValue(contentEvaluated, TableDefinitionYaml.class);
                        // A file without a tables list throws here. Like any failure in the block,
                        // it is logged and the rest of that file is dropped. Entries already added
                        // from earlier tables in the file stay.
                        for (TableYaml t : def.getTables()) {
                            for (var entry : convertToConnectionConfig(t, dataSourceMap).entrySet()) {
                                // putIfAbsent keeps the first config seen for a name, both across
                                // libraries and across table entries within one file.
                                configs.putIfAbsent(entry.getKey(), entry.getValue());
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error("Error during reading table definition located into: {}", tableDefinitionPath, e);
                    }
                }
            }
        }
        return new ArrayList<>(configs.values());
    }

    /**
     * Maps every name of one table entry to a config built from its data source. An unknown data
     * source id throws, which aborts the caller's processing of that file.
     */
    private static Map<String, ConnectionConfig> convertToConnectionConfig(TableYaml table, Map<String, DataSource> dataSourceMap) throws Exception {
        Map<String, ConnectionConfig> configs = new LinkedHashMap<>();
        if (dataSourceMap.containsKey(table.getDataSourceId())) {
            DataSource ds = dataSourceMap.get(table.getDataSourceId());
            switch (ds.getType()) {
                case "RELATIONAL_DATABASE" -> {
                    RelationalDatabaseDataSource relationalDatabase = ds.asRelationalDatabase();
                    DataSourcePoolConfig poolCfg = relationalDatabase.getPool();
                    // One PoolConfig is shared by all names of the entry. It is null when the data
                    // source defines no pool.
                    PoolConfig poolConfig = poolCfg != null ? new PoolConfig(
                                poolCfg.getMaximumPoolSize(),
                                poolCfg.getMinimumIdle(),
                                poolCfg.getConnectionTimeoutMs(),
                                poolCfg.getIdleTimeoutMs(),
                                poolCfg.getMaxLifetimeMs(),
                                poolCfg.getConnectionTestQuery(),
                                poolCfg.getKeepaliveTimeMs()
                    ) : null;
                    // put overwrites, so a name repeated within one entry maps to one config. Null
                    // username, password and driver become empty strings, and null properties
                    // become an empty map.
                    for (String tableName : table.getNames()) {
                        configs.put(tableName,
                                    new ConnectionConfig(
                                    tableName,
                                    "jdbc:" + relationalDatabase.getUri(),
                                    relationalDatabase.getUsername() != null ? relationalDatabase.getUsername() : "",
                                    relationalDatabase.getPassword() != null ? relationalDatabase.getPassword() : "",
                                    relationalDatabase.getDriver() != null ? relationalDatabase.getDriver() : "",
                                    null,
                                    relationalDatabase.getProperties() != null ? relationalDatabase.getProperties() : new HashMap<>(),
                                    poolConfig));
                    }
                }
                case "DOCUMENT_DATABASE" -> {
                    DocumentDatabaseDataSource documentDatabase = ds.asDocumentDatabase();
                    // The uri is used unchanged and credentials are empty. The database name goes
                    // under the "database" key, and Map.of throws if that name is null.
                    for (String tableName : table.getNames()) {
                        configs.put(tableName,
                                    new ConnectionConfig(
                                    tableName,
                                            documentDatabase.getUri(),
                                            "",
                                            "",
                                            "",
                                            null,
                                            Map.of(DATABASE_NAME_KEY_DOCUMENT_DATABASE, documentDatabase.getDatabase())));
                    }
                }
                // An unsupported type is logged and returns an empty map, so the entry's names get
                // no config.
                default -> {
                    LOGGER.error("data source type {} not handled yet in table definition", ds.getType());
                }
            }
            return configs;
        } else {
            throw new Exception("table doesn't match with data sources");
        }
    }
}
