/*
 * Reads and writes YAML configuration files with Jackson, one file per id, named <id>.yaml.
 * Listener configs come from etc/kokos/kokos-listeners under the user's home directory, and sender
 * configs come from a per-environment subfolder of etc/kokos/kokos-senders. Both load methods go
 * through loadConfigurations, which ignores unknown YAML properties and wraps every failure in a
 * RuntimeException.
 */
package com.telbetix.kokos.sdk.events;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.events.model.A37Config;
import com.telbetix.kokos.sdk.events.model.SenderConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class EventUtils {

    public static final long DEFAULT_TTL = 30_000;

    /**
     * Both base paths are resolved once, at class load, from the user.home system property.
     */
    public static final Path LISTENERS_BASE_DIR = Paths.get(System.getProperty("user.home"), "etc", "kokos", "kokos-listeners");
    public static final Path SENDER_BASE_DIR = Paths.get(System.getProperty("user.home"), "etc", "kokos", "kokos-senders");

    private static RabbitMQManager rabbitMQManager;

    private static <T> T loadConfigurations(String id, Path baseDir, Class<T> configClass) {
        Path configFilePath = baseDir.resolve(id + ".yaml");

        // Checked first, so a missing file fails with the id in the message rather than a parser
        // error.
        if (!Files.exists(configFilePath)) {
            throw new RuntimeException("Configuration file for " + id + " not found!");
        }

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        // Unknown keys in the YAML are skipped instead of failing, so a file may carry fields that
        // the target class lacks.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        try {
            return mapper.readValue(configFilePath.toUri().toURL(), configClass);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to load config for " + id, e);
        }
    }

    public static A37Config loadListenerConfigurations(String id) {
        return loadConfigurations(id, LISTENERS_BASE_DIR, A37Config.class);
    }

    public static SenderConfig loadSenderConfigurations(String id, String environment) {
        // Example: id orders and environment prod read ~/etc/kokos/kokos-senders/prod/orders.yaml.
        return loadConfigurations(id, Paths.get(SENDER_BASE_DIR.toString(), environment), SenderConfig.class);
    }

    /**
     * Writes into the given baseDir, not LISTENERS_BASE_DIR. An existing file is deleted before
     * writeValue runs, so the old content is already gone if serialization then fails.
     */
    public static void writeListenerConfigurations(String id, Path baseDir, A37Config config) {
        Path configFilePath = baseDir.resolve(id + ".yaml");
        if (Files.exists(configFilePath)) {
            try {
                Files.delete(configFilePath);
            } catch (IOException e) {
                throw new RuntimeException("Failed to delete existing config file for " + id, e);
            }
        }

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        try {
            mapper.writeValue(configFilePath.toFile(), config);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to write config for " + id, e);
        }
    }


}
