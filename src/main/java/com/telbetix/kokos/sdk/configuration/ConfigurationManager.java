/*
 * Works out which YAML configuration file a micro-executor uses, reads it into the caller's
 * configuration class, and copies the server settings, the app map and the metadata into the
 * shared MicroExecutorBaseConfiguration singleton. The file is chosen in this order: an explicit
 * path, then the kokos.configurationFile system property, then a default file under the base
 * directory, which is created with default values on first run. An external file must already
 * exist, but the default file is generated when it is missing. LoggerManager is initialized only
 * after every other step has succeeded.
 */
package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.log.LoggerManager;
import com.telbetix.kokos.sdk.model.App;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class ConfigurationManager {

    /**
     * Default base directory for kokos configuration files: {@code $HOME/etc/kokos}.
     * Each micro-executor gets a subfolder named after its id (e.g. {$HOME}/etc/kokos/my-service/my-service.yaml).
     * Pass a custom base dir to {@link #initAt(Path, String, Class, Map)} to override this.
     */
    private static final Path BASE_DIR = Paths.get(System.getProperty("user.home"), "etc", "kokos");

    /**
     * Package-private: initializes with an explicit base dir.
     */
    static <T extends MicroExecutorConfiguration> T initAt(Path baseDir, String microExecutorId, Class<T> configurationClass, Map<String, String> microExecutorMetadata) throws Exception {
        // Passing a null explicit path means the system property, or else the default location,
        // decides which file is read.
        return initAt(baseDir, microExecutorId, configurationClass, microExecutorMetadata, null);
    }

    /**
     * Package-private: initializes with an explicit base dir and optional config file path.
     */
    static <T extends MicroExecutorConfiguration> T initAt(Path baseDir, String microExecutorId, Class<T> configurationClass, Map<String, String> microExecutorMetadata, Path explicitConfigFilePath) throws Exception {
        // A null id, or one that is empty or only whitespace, skips everything and ends in the
        // checked Exception at the bottom.
        if (microExecutorId != null && !microExecutorId.isBlank()) {

            boolean isExternalConfig = false;

            Path microExecutorConfigFilePath;
            if (explicitConfigFilePath != null) {
                System.out.println("Using manual configuration file: " + explicitConfigFilePath);
                microExecutorConfigFilePath = explicitConfigFilePath;
                isExternalConfig = true;
            } else {
                // The system property is consulted only when no explicit path was given, and an
                // empty value counts as unset.
                String systemPropertyConfigPath = System.getProperty("kokos.configurationFile");

                if (systemPropertyConfigPath != null && !systemPropertyConfigPath.isEmpty()) {
                    System.out.println("Using configuration file from system property 'kokos.configurationFile': " + systemPropertyConfigPath);
                    microExecutorConfigFilePath = Paths.get(systemPropertyConfigPath);
                    isExternalConfig = true;
                } else {
                    Path microExecutorBaseDir = baseDir.resolve(microExecutorId);
                    // Example: with id "orders" the file is <baseDir>/orders/orders.yaml, and
                    // createDirectories makes the orders folder if it does not exist.
                    microExecutorConfigFilePath = microExecutorBaseDir.resolve(microExecutorId + ".yaml");
                    try {
                        Files.createDirectories(microExecutorBaseDir);
                    } catch (IOException e) {
                        throw new RuntimeException("Unable to create Kokos base directory", e);
                    }
                }
            }

            // Only external paths are checked here, because the default path is generated below
            // when it is missing.
            if (isExternalConfig && !Files.exists(microExecutorConfigFilePath)) {
                throw new RuntimeException("Configuration file not found: " + microExecutorConfigFilePath.toAbsolutePath());
            }

            ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
            // Keys in the YAML that the configuration class does not declare are ignored instead
            // of making readValue fail.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            // Lazy generation: write the configuration file only if it doesn't exist yet,
            // so that a user-edited configuration is never overwritten on restart.
            if (!isExternalConfig && !Files.exists(microExecutorConfigFilePath)) {
                // Writes an instance built from the no-argument constructor, so the class needs
                // one that newInstance can call; on first run the line below reads these defaults
                // back.
                mapper.writeValue(microExecutorConfigFilePath.toFile(), configurationClass.getDeclaredConstructor().newInstance());
            }

            T configuration = mapper.readValue(microExecutorConfigFilePath.toUri().toURL(), configurationClass);

            // The singleton is filled only after the YAML has been read, so a parse error leaves
            // it untouched.
            Map<String, App> environmentMap = AppsConfigurationManager.load();

            // Each call overwrites these singleton fields with the newest configuration.
            MicroExecutorBaseConfiguration.getInstance().setMicroExecutorId(microExecutorId);
            MicroExecutorBaseConfiguration.getInstance().setTimeoutRequestOnExternalCall(configuration.getServer().getTimeoutRequestOnExternalCall());
            MicroExecutorBaseConfiguration.getInstance().setFunExecutionTimeout(configuration.getServer().getFunExecutionTimeout());
            MicroExecutorBaseConfiguration.getInstance().setFunBatchExecutionTimeout(configuration.getServer().getFunBatchExecutionTimeout());
            MicroExecutorBaseConfiguration.getInstance().setUseVirtualThreads(configuration.getServer().isUseVirtualThreads());
            MicroExecutorBaseConfiguration.getInstance().setApps(environmentMap);

            // Entries are merged into the existing metadata map, and a key that is already present
            // takes the new value.
            if (microExecutorMetadata != null) {
                MicroExecutorBaseConfiguration.getInstance().getMicroExecutorMetadata().putAll(microExecutorMetadata);
            }

            LoggerManager.init(microExecutorId);
            return configuration;
        } else {
            throw new Exception("microExecutorId must be defined");
        }
    }

    /**
     * Uses the default base directory, with the file location chosen by the system property or the
     * default path.
     */
    public static <T extends MicroExecutorConfiguration> T init(String microExecutorId, Class<T> configurationClass, Map<String, String> microExecutorMetadata) throws Exception {
        return initAt(BASE_DIR, microExecutorId, configurationClass, microExecutorMetadata);
    }

    /**
     * A null settingsFilePath behaves exactly like the three-argument init.
     */
    public static <T extends MicroExecutorConfiguration> T init(String microExecutorId, Class<T> configurationClass, Map<String, String> microExecutorMetadata, Path settingsFilePath) throws Exception {
        return initAt(BASE_DIR, microExecutorId, configurationClass, microExecutorMetadata, settingsFilePath);
    }

}
