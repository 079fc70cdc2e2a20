/*
 * Builds the data source map for one environment from the data_source_definition.yaml file in each
 * library directory. Libraries are read in reverse order, and each file's entries are merged with
 * putAll, so a library earlier in the map overrides a later one for the same id. Variables are
 * substituted in the raw text before parsing, and DataSourceDeserializer builds the concrete
 * DataSource types. Relational sources are then given a JDBC driver class, and for PostgreSQL
 * possibly a username and password taken from the URI query.
 */
package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.DataSourceType;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;
import com.telbetix.kokos.sdk.util.DataSourceDeserializer;
import com.telbetix.kokos.sdk.variable.VariableManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceConfigurationManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceConfigurationManager.class);

  private static final String DATA_SOURCE_DEFINITION_FILENAME = "data_source_definition.yaml";

  /**
   * Order matters: with libraries A then B both defining "db", B is read first and A overwrites
   * it, so A's definition wins.
   */
  public static Map<String, DataSource> load(LinkedHashMap<String, SourceLibrary> libraries)
      throws Exception {

    Map<String, DataSource> dataSources = new HashMap<>();

    ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    SimpleModule module = new SimpleModule();
    module.addDeserializer(DataSource.class, new DataSourceDeserializer());

    mapper.registerModule(module);

    // No libraries gives an empty map.
    if (!libraries.isEmpty()) {

      List<SourceLibrary> reversedList = new ArrayList<>(libraries.values());
      Collections.reverse(reversedList);

      for (SourceLibrary lib : reversedList) {
        Path dataSourcePath = lib.getPath().resolve(DATA_SOURCE_DEFINITION_FILENAME);
        // A library without the file is skipped silently.
        if (Files.exists(dataSourcePath)) {
          try {
            var content = Files.readString(dataSourcePath, StandardCharsets.UTF_8);
            // Substitution runs on the text, so variables may appear anywhere in the file, keys
            // included.
            var contentEvaluated = VariableManager.resolve(content);

            Map<String, DataSource> map =
                mapper.readValue(
                    contentEvaluated, new TypeReference<Map<String, DataSource>>() {});

            adjustAttributes(map.values());

            dataSources.putAll(map);

          } catch (Exception e) {
            // Any failure in one file aborts the whole load, with the offending path in the
            // message.
            throw new Exception(
                "Error during reading data source mapping located into: " + dataSourcePath, e);
          }
        }
      }
    }

    // Ids are set after merging, so each id equals the key the source is stored under.
    dataSources.forEach((key, value) -> value.setId(key));

    return dataSources;
  }

  /**
   * Changes relational sources in place; other types are left as they are.
   */
  private static void adjustAttributes(Collection<DataSource> dsList) {
    for (DataSource ds : dsList) {
      if (ds.getType().equals(DataSourceType.RELATIONAL_DATABASE)) {
        try {
          URI uri = new URI(ds.asRelationalDatabase().getUri());

          // The URI scheme selects the driver; when no driver matches, a warning is logged and the
          // source keeps no driver.
          RelationalDatabaseDataSource.JDBCDriver driver =
              RelationalDatabaseDataSource.JDBCDriver.getDriverClassName(uri.getScheme());

          if (driver == null) {
            LOGGER.warn("Driver not found for {} for data source {}", uri.getScheme(),
                ds.getDescription());
            continue;
          }

          ds.asRelationalDatabase().setDriver(driver.driverClassName);

          // fill user and password for postgresq databas
          if (driver.equals(RelationalDatabaseDataSource.JDBCDriver.postgresql)
              && ds.asRelationalDatabase().getUsername() == null
              && uri.getQuery() != null) {
            Map<String, String> prop = parseQuery(uri.getQuery());
            ds.asRelationalDatabase().setUsername(prop.get("user"));
            ds.asRelationalDatabase().setPassword(prop.get("password"));
          }

        } catch (URISyntaxException e) {
          // A malformed URI is logged and the source is kept unchanged.
          LOGGER.warn("wrong uri syntax for relational database data source:  {}",
              ds.getDescription());
        }
      }
    }
  }

  /**
   * Splits on "&" and then on the first "=", with no URL decoding: "user=a&password=b=c&flag"
   * gives user "a" and password "b=c", and drops "flag". For a repeated key, the last value wins.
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

}
