/*
 * Starts a micro executor. It checks the id and makes sure ~/etc/kokos/<id>/<id>.yaml exists,
 * writing a default instance of the given class if it does not, then reads the file back. Next it
 * loads the apps and copies the id, three server settings, the apps and any caller metadata into
 * the MicroExecutorBaseConfiguration singleton. Logging is set up last.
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
     * Same location as MicroExecutorBaseConfiguration.BASE_DIR.
     */
    private static final Path baseDir = Paths.get(System.getProperty("user.home"), "etc", "kokos");

    public static <T extends MicroExecutorConfiguration> T init(String microExecutorId, Class<T> configurationClass,
            Map<String, String> microExecutorMetadata)
            throws Exception {

        if (microExecutorId == null || microExecutorId.isBlank()) {
            // A null, empty or whitespace-only id stops startup before anything is touched on
            // disk.
            throw new Exception("microExecutorId must be defined");
        }

        Path microExecutorBaseDir = baseDir.resolve(microExecutorId);
        // For id "orders" this gives ~/etc/kokos/orders/orders.yaml.
        Path microExecutorConfigFilePath = microExecutorBaseDir.resolve(microExecutorId + ".yaml");

        try {
            Files.createDirectories(microExecutorBaseDir);
        } catch (IOException e) {
            throw new RuntimeException("Unable to create Kokos base directory", e);
        }

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());

        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        if (!Files.exists(microExecutorConfigFilePath)) {
            // configurationClass needs a no-argument constructor. The defaults are written and
            // then read back below, so the first run and later runs follow the same path.
            mapper.writeValue(microExecutorConfigFilePath.toFile(),
                    configurationClass.getDeclaredConstructor().newInstance());
        }

        T configuration = mapper.readValue(microExecutorConfigFilePath.toUri().toURL(), configurationClass);

        // Apps are loaded before any singleton setter runs, so an error here leaves the singleton
        // without this call's settings.
        Map<String, App> environmentMap = AppsConfigurationManager.load();

        MicroExecutorBaseConfiguration.getInstance().setMicroExecutorId(microExecutorId);
        MicroExecutorBaseConfiguration.getInstance()
                .setTimeoutRequestOnExternalCall(configuration.getServer().getTimeoutRequestOnExternalCall());
        MicroExecutorBaseConfiguration.getInstance()
                .setFunExecutionTimeout(configuration.getServer().getFunExecutionTimeout());
        MicroExecutorBaseConfiguration.getInstance()
                .setUseVirtualThreads(configuration.getServer().isUseVirtualThreads());
        MicroExecutorBaseConfiguration.getInstance().setApps(environmentMap);

        if (microExecutorMetadata != null) {
            // Caller entries with the same key override the defaults put in by the singleton
            // constructor, such as "Java".
            MicroExecutorBaseConfiguration.getInstance().getMicroExecutorMetadata().putAll(microExecutorMetadata);
        }

        LoggerManager.init(microExecutorId);

        return configuration;
    }

}
