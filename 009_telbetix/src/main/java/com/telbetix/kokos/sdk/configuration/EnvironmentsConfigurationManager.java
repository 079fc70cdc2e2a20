package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.model.Config;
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

        // Creates the three standard config folders and the libs folder under the base directory.
        // createDirectories does nothing for folders that already exist.
        Files.createDirectories(MicroExecutorConfiguration.BASE_DIR.resolve("configs").resolve(Environment.STD_ENV_PROD));
        Files.createDirectories(MicroExecutorConfiguration.BASE_DIR.resolve("configs").resolve(Environment.STD_ENV_TEST));
        Files.createDirectories(MicroExecutorConfiguration.BASE_DIR.resolve("configs").resolve(Environment.STD_ENV_USER));
        Files.createDirectories(MicroExecutorConfiguration.BASE_DIR.resolve("libs"));

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        Path environmentsConfigurationPath = MicroExecutorConfiguration.BASE_DIR.resolve(ENVIRONMENTS_CONFIG_FILE);

        if (!Files.exists(environmentsConfigurationPath)) {
            EnvironmentsConfiguration envronmentsConfiguration = new EnvironmentsConfiguration();
            mapper.writeValue(environmentsConfigurationPath.toFile(), envronmentsConfiguration);
        }

        // The file is read back even right after being written, so the returned environments
        // always reflect the file's content.
        EnvironmentsConfiguration environmentsConfiguration = mapper.readValue(environmentsConfigurationPath.toUri().toURL(), EnvironmentsConfiguration.class);
        Map<String, Config> configsMap = new HashMap<>();

        environmentsConfiguration.getConfigs().forEach((configKey, c) -> {
            Config config = new Config();
            config.setPath(Paths.get(VariableManager.resolve(c.getPath())));
            configsMap.put(configKey, config);
        });

        Map<String, SourceLibrary> libraryMap = new HashMap<>();
        environmentsConfiguration.getLibs().forEach((libKey, l) -> {
            SourceLibrary library = new SourceLibrary();
            library.setPath(Paths.get(VariableManager.resolve(l.getPath())));
            library.setRepo(l.getRepo());
            libraryMap.put(libKey, library);
        });

        Map<String, Environment> environmentMap = new HashMap<>();

        for (String key : environmentsConfiguration.getEnvironments().keySet()) {
            EnvironmentConfiguration envConf = environmentsConfiguration.getEnvironments().get(key);
            Environment env = new Environment();



            for (String cnfKey : envConf.getConfigs()) {
                // An unknown config key is still stored, with a null value, because the map lookup
                // returns null.
                env.getConfigs().put(cnfKey, configsMap.get(cnfKey));
            }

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

                        // Register the subdirectories in reverse name order
                        subDirectories.sort(Comparator.comparing((SourceLibrary s) -> s.getPath().getFileName().toString()));
                        // Sorting by name and then reversing gives descending order. Subfolders a
                        // and b register as key/a... no: as key/b first, then key/a.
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
            // These are added after the environment's own entries, so they come last in the
            // insertion-ordered maps. If the environment already listed them, put keeps their
            // earlier position.
            env.getConfigs().put(Environment.STD_ENV_PROD, configsMap.get(Environment.STD_ENV_PROD));
            env.getLibraries().put("kokos-dsl-master", libraryMap.get("kokos-dsl-master"));
            // Runs last because data sources are loaded from the finished library map.
            env.setDataSources(DataSourceConfigurationManager.load(env.getLibraries()));

            environmentMap.put(key, env);
        }

        return environmentMap;
    }

}
