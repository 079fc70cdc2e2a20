/*
 * Reads and writes listener and sender YAML configurations under the user's home directory. It
 * also publishes business events over one shared RabbitMQ connection that is created lazily.
 * ListenerLegacyConfigReader writes the listener files that KokosListener then loads. Business
 * events go to the business event exchange, and are sent only after the target queue is confirmed
 * to exist.
 */
package com.telbetix.kokos.sdk.events;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.events.model.A37Config;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.events.model.SenderConfig;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeoutException;

public class EventUtils {

    public static final long DEFAULT_TTL = 30000; // TimeToLive (mills) pratically corresponds to 30 seconds

    /**
     * Both base directories are fixed once, at class load, from the user.home property.
     */
    public static final Path LISTENERS_BASE_DIR = Paths.get(System.getProperty("user.home"), "etc", "kokos", "kokos-listeners");

    public static final Path SENDER_BASE_DIR = Paths.get(System.getProperty("user.home"), "etc", "kokos", "kokos-senders");

    private static RabbitMQManager rabbitMQManager;

    /**
     * Reads <id>.yaml from baseDir, so the id LOA37_ABC reads LOA37_ABC.yaml. Unknown YAML keys
     * are ignored. Any read or mapping error is wrapped, with the id, in a RuntimeException.
     */
    private static <T> T loadConfigurations(String id, Path baseDir, Class<T> configClass) {
        Path configFilePath = baseDir.resolve(id + ".yaml");

        if (!Files.exists(configFilePath)) {
            throw new RuntimeException("Configuration file for " + id + " not found!");
        }

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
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

    /**
     * Sender files sit in one subdirectory per environment: the id S with environment E reads
     * kokos-senders/E/S.yaml.
     */
    public static SenderConfig loadSenderConfigurations(String id, String environment) {
        return loadConfigurations(id, Paths.get(SENDER_BASE_DIR.toString(), environment), SenderConfig.class);
    }

    /**
     * Deletes any existing file first, then creates baseDir and its parents if needed before
     * writing. A failure in either step becomes a RuntimeException that names the id.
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
            Files.createDirectories(baseDir);
            mapper.writeValue(configFilePath.toFile(), config);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to write config for " + id, e);
        }
    }

    /**
     * The first call opens the shared connection and channel; later calls reuse them, opening a
     * fresh channel when the broker has closed the last one (a failed passive declare does).
     */
    public static void submitBusinessEvent(TelbetixBusinessEvent event) throws IOException, TimeoutException {
        // The manager goes into the static field only after both the connection and the channel
        // succeed. A failure here therefore leaves the field null, and the next call starts over.
        if (rabbitMQManager == null) {
            RabbitMQManager manager = new RabbitMQManager();
            manager.generateConnection();
            manager.createChannel(RabbitMQManager.TELBETIX_EXCHANGE_BUSINESS_EVT);
            rabbitMQManager = manager;
        } else if (!rabbitMQManager.getChannel().isOpen()) {
            rabbitMQManager.createChannel(RabbitMQManager.TELBETIX_EXCHANGE_BUSINESS_EVT);
        }

        try {
            // The passive declare checks that the queue exists without creating it, and the
            // publish uses the key BUSINESS_EVT_QUEUE.in. Any exception in these two calls, a
            // serialization failure included, is reported with the same missing-queue message.
            rabbitMQManager.getChannel().queueDeclarePassive(RabbitMQManager.BUSINESS_EVT_QUEUE_NAME);
            rabbitMQManager.getChannel().basicPublish(RabbitMQManager.TELBETIX_EXCHANGE_BUSINESS_EVT, RabbitMQManager.BUSINESS_EVT_QUEUE_NAME + RabbitMQManager.SUFFIX_ROUTING_KEY, null, ObjectMapperWrapper.getWriter().writeValueAsBytes(event));
        } catch (Exception e) {
            throw new RuntimeException("Queue " + RabbitMQManager.BUSINESS_EVT_QUEUE_NAME + " doesn't exist");
        }
    }
}
