package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.model.Environment;
import com.telbetix.kokos.sdk.model.EnvironmentAuthentication;
import com.telbetix.kokos.sdk.model.EnvironmentCustomAuthentication;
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

    // createDirectories also creates BASE_DIR itself when it is missing, which the writeValue
    // below depends on.
    Files.createDirectories(MicroExecutorBaseConfiguration.BASE_DIR.resolve("libs"));

    ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory());
    // Lets the file carry keys that these classes do not model without failing the load.
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    Path environmentsConfigurationPath = MicroExecutorBaseConfiguration.BASE_DIR.resolve(ENVIRONMENTS_CONFIG_FILE);
    // Runs on first use only; an existing file is never overwritten.
    if (!Files.exists(environmentsConfigurationPath)) {
      EnvironmentsConfiguration environmentsConfiguration = new EnvironmentsConfiguration();
      objectMapper.writeValue(environmentsConfigurationPath.toFile(), environmentsConfiguration);
    }

    // The file is always read back, even right after writing, so the defaults and a user-edited
    // file follow the same path.
    EnvironmentsConfiguration environmentsConfiguration = objectMapper.readValue(
            environmentsConfigurationPath.toUri().toURL(), EnvironmentsConfiguration.class);

    Map<String, SourceLibrary> libraryMap = new HashMap<>();
    // Paths are resolved once per library here, so placeholders are already expanded before any
    // environment uses the library.
    environmentsConfiguration.getLibs().forEach((key, libConfig) -> {
      SourceLibrary sourceLib = new SourceLibrary();
      sourceLib.setPath(Paths.get(VariableManager.resolve(libConfig.getPath())));
      sourceLib.setRepo(libConfig.getRepo());
      libraryMap.put(key, sourceLib);
    });

    Map<String, Environment> environmentMap = new HashMap<>();
    for (String key : environmentsConfiguration.getEnvironments().keySet()) {
      EnvironmentConfiguration envConf = environmentsConfiguration.getEnvironments().get(key);
      Environment env = new Environment();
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
            // Directory-stream order is decided by the filesystem, so the subdirectories are
            // sorted by name and inserted in reverse name order.
            subDirectories.sort(Comparator.comparing((SourceLibrary s) -> s.getPath().getFileName().toString()));
            Collections.reverse(subDirectories);
            for (SourceLibrary subLib : subDirectories) {
              env.getLibraries().put(libKey + "/" + subLib.getPath().getFileName(), subLib);
            }
          }
        } else {
          // Also reached when libKey is not in libraryMap, in which case the environment maps that
          // key to null.
          env.getLibraries().put(libKey, lib);
        }
      }

      env.setDevelop(envConf.isDevelop());
      // Put after the environment's own libraries, so it replaces a file entry with the same key.
      // If the file defines no kokos-dsl-master library, the value stored is null.
      env.getLibraries().put("kokos-dsl-master", libraryMap.get("kokos-dsl-master"));
      env.setRpgle(envConf.getRpgle());
      // Must come after all library puts, because data sources are loaded from the environment's
      // final library set.
      env.setDataSources(
              DataSourceConfigurationManager.load(env.getLibraries())
      );

      // Copied field by field into model objects; an environment without authentication in the
      // file gets no setAuthentication call.
      if(envConf.getAuthentication()!=null) {
        EnvironmentAuthentication authentication = new EnvironmentAuthentication();
        authentication.setPublic(envConf.getAuthentication().isPublic());
        authentication.setUser(envConf.getAuthentication().getUser());
        authentication.setPassword(envConf.getAuthentication().getPassword());
        if(envConf.getAuthentication().getCustomAuthentication()!=null) {
          EnvironmentCustomAuthentication customAuth = new EnvironmentCustomAuthentication();
          customAuth.setEnabled(envConf.getAuthentication().getCustomAuthentication().isEnabled());
          customAuth.setServiceName(envConf.getAuthentication().getCustomAuthentication().getServiceName());
          customAuth.setServiceParams(envConf.getAuthentication().getCustomAuthentication().getServiceParams());
          authentication.setCustomAuthentication(customAuth);
        }
        env.setAuthentication(authentication);
      }

      environmentMap.put(key, env);
    }

    // Built in code rather than read from the file, and put last, so it replaces any environment
    // in the file named sandbox.
    SourceLibrary sandboxLibrary = new SourceLibrary();
    sandboxLibrary.setPath(Paths.get(System.getProperty("user.home"), "/users-workspace", "${RUNTIME.USER}", "libs", "sandbox"));
    sandboxLibrary.setRepo("-");
    Environment sandboxEnv = new Environment();
    sandboxEnv.setDevelop(true);
    sandboxEnv.getLibraries().put("sandbox", sandboxLibrary);
    // Like the file environments, the sandbox also gets the master library so its data sources can
    // load from it.
    sandboxEnv.getLibraries().put("kokos-dsl-master", libraryMap.get("kokos-dsl-master"));
    sandboxEnv.setDataSources(
            DataSourceConfigurationManager.load(sandboxEnv.getLibraries())
    );
    environmentMap.put("sandbox", sandboxEnv);

    return environmentMap;
  }
}
