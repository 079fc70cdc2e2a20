/*
 * Reads and writes YAML configuration files kept under fixed folders in the user's home directory.
 * Listener configs come from LISTENERS_BASE_DIR and sender configs from a per-environment
 * subfolder of SENDER_BASE_DIR, both through one generic loader that maps "<id>.yaml" onto the
 * requested class. Listener configs can be written back into any given directory.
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
    public static final Path LISTENERS_BASE_DIR = Paths.get(System.getProperty("user.home"), "etc", "kokos", "kokos-listeners");
    public static final Path SENDER_BASE_DIR = Paths.get(System.getProperty("user.home"), "etc", "kokos", "kokos-senders");
    public static final long DEFAULT_TTL = 30000;

    /**
     * A missing file fails before parsing, with a message naming the id. A file that exists but
     * cannot be parsed fails with the parser's error wrapped inside a RuntimeException.
     */
    private static <T> T loadConfigurations(String id, Path baseDir, Class<T> configClass) {
        Path configFilePath = baseDir.resolve(id + ".yaml");

        if(!Files.exists(configFilePath)) {
            throw new RuntimeException("Configuration file for " + id + " not found!");
        }


        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        // Unknown YAML keys are ignored, so files that carry extra fields still load.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        try {
            return mapper.readValue(configFilePath.toUri().toURL(), configClass);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to load config for " + id, e);
        }
    }

    public static A37Config loadListenerConfigurations(String id) {
        return EventUtils.loadConfigurations(id, LISTENERS_BASE_DIR, A37Config.class);
    }

    public static SenderConfig loadSenderConfigurations(String id, String environmentName) {
        // Example: id "orders" with environment "prod" resolves to
        // ~/etc/kokos/kokos-senders/prod/orders.yaml.
        return EventUtils.loadConfigurations(id,  Paths.get(SENDER_BASE_DIR.toString(), environmentName), SenderConfig.class);
    }

    public static void writeListenerConfigurations(String id, Path listenerDir, A37Config config) {
        Path configFilePath = listenerDir.resolve(id + ".yaml");
        // Any existing file is removed first, so the write always starts from a new file.
        if(Files.exists(configFilePath)) {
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
