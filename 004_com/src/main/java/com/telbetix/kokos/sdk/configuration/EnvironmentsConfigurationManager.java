package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.model.Environment;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.variable.VariableManager;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnvironmentsConfigurationManager {
  public static final String ENVIRONMENTS_CONFIG_FILE = "environments.yaml";

  public static Map<String, Environment> load() throws Exception {
    // Creating "libs" also creates the base directory, which the default file written below needs.
    Files.createDirectories(MicroExecutorBaseConfiguration.BASE_DIR.resolve("libs"));

    ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    final Path environmentsConfigurationPath =
        MicroExecutorBaseConfiguration.BASE_DIR.resolve(ENVIRONMENTS_CONFIG_FILE);

    if (!Files.exists(environmentsConfigurationPath)) {
      EnvironmentsConfiguration environmentsConfiguration = new EnvironmentsConfiguration();
      mapper.writeValue(environmentsConfigurationPath.toFile(), environmentsConfiguration);
    }

    EnvironmentsConfiguration environmentsConfiguration =
        mapper.readValue(environmentsConfigurationPath.toUri().toURL(), EnvironmentsConfiguration.class);

    // Entries here are referenced by name from each environment's lib list.
    Map<String, SourceLibrary> libraryMap = new HashMap<>();
    environmentsConfiguration
        .getLibs()
        .forEach(
            (k, v) -> {
              SourceLibrary sourceLib = new SourceLibrary();
              sourceLib.setPath(Paths.get(VariableManager.resolve(v.getPath())));
              sourceLib.setRepo(v.getRepo());
              libraryMap.put(k, sourceLib);
            });

    Map<String, Environment> environmentMap = new HashMap<>();
    for (String key : environmentsConfiguration.getEnvironments().keySet()) {
      EnvironmentConfiguration envConf = environmentsConfiguration.getEnvironments().get(key);

      Environment env = new Environment();

      // Libraries are added in the order the environment lists them, and an earlier library wins
      // data source conflicts.
      for (String libKey : envConf.getLibs()) {
        SourceLibrary lib = libraryMap.get(libKey);
        if (lib != null && lib.getPath().toString().endsWith("/*")) {
          try (DirectoryStream<Path> stream = Files.newDirectoryStream(lib.getPath().getParent())) {
            List<SourceLibrary> subDirectories = new ArrayList<>();

            for (Path path : stream) {
              if (Files.isDirectory(path)) {
                SourceLibrary subLib = new SourceLibrary();
                subLib.setPath(path);
                subDirectories.add(subLib);
              }
            }

            subDirectories.sort(Comparator.comparing((SourceLibrary s) -> s.getPath().getFileName().toString()));
            Collections.reverse(subDirectories);
            for (SourceLibrary subLib : subDirectories) {
              env.getLibraries().put(libKey + "/" + subLib.getPath().getFileName(), subLib);
            }
          }
        } else {
         env.getLibraries().put(libKey, lib);
        }
      }

      env.setDevelop(envConf.isDevelop());
      // Added last, so it has the lowest precedence; if an environment already lists it, put
      // replaces the value but keeps its earlier position.
      env.getLibraries().put("kokos-dsl-master", libraryMap.get("kokos-dsl-master"));
      env.setDataSources(DataSourceConfigurationManager.load(env.getLibraries()));

      // Keyed by environment name; the "sandbox" entry added below replaces any configured
      // environment with that name.
      environmentMap.put(key, env);
    }

    // Manage sandbox
    SourceLibrary sandboxLibrary = new SourceLibrary();
    // The placeholder segment stays literal here: VariableManager is not applied to this path.
    sandboxLibrary.setPath(
        Paths.get(System.getProperty("user.home"), "/users-workspace", "${RUNTIME.USER}", "libs", "sandbox"));
    sandboxLibrary.setRepo("-");

    Environment sandboxEnv = new Environment();
    sandboxEnv.getLibraries().put("sandbox", sandboxLibrary);
    sandboxEnv.getLibraries().put("kokos-dsl-master", libraryMap.get("kokos-dsl-master"));
    // The sandbox has only two libraries, so its own definitions override kokos-dsl-master's.
    sandboxEnv.setDataSources(DataSourceConfigurationManager.load(sandboxEnv.getLibraries()));

    environmentMap.put("sandbox", sandboxEnv);

    return environmentMap;
  }
}
