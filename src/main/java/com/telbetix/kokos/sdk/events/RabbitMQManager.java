package com.telbetix.kokos.sdk.events;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.telbetix.kokos.sdk.configuration.DataSourceConfigurationManager;
import com.telbetix.kokos.sdk.model.datasource.MessageBrokerDataSource;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Holds one connection and the most recently created channel; each createChannel call replaces the
 * stored channel.
 */
public class RabbitMQManager {


    // Eventi generici e allarmi di sistema
    public static final String TELBETIX_EXCHANGE_EVT = "telbetixEvtExchange";
    public static final String TELBETIX_EXCHANGE_CMD = "telbetixCmdExchange";

    // Stati di business che riguardano le transazioni aziendali
    public static final String TELBETIX_EXCHANGE_BUSINESS_EVT = "telbetixBusinessEvtExchange";
    public static final String BUSINESS_EVT_QUEUE_NAME = "BUSINESS_EVT_QUEUE";

    // Eventi di accesso o autenticazione degli utenti
    public static final String TELBETIX_EXCHANGE_AUTH_EVT = "telbetixAuthEvtExchange";
    public static final String AUTHENTICATION_EVT_QUEUE_NAME = "AUTHENTICATION_EVT_QUEUE";

    public static final String SENDER_PREFIX = "CMD-";
    public static final String SUFFIX_ROUTING_KEY = ".in";
    public static final String SUFFIX_CONSUMER_TAG = ".tag";

    public static final int MAX_CONNECTION_RETRY = 5;

    private Connection connection;
    private Channel channel;

    /**
     * Predefined queue profiles that can be applied to an
     * {@link com.telbetix.kokos.sdk.events.consumer.EventConsumerStartupContext}
     * via {@link com.telbetix.kokos.sdk.events.consumer.EventConsumerStartupContext#applyProfile(QueueProfile)}.
     *
     * <p>Each profile maps to a combination of RabbitMQ queue arguments and a reasonable
     * default QoS. Fields not covered by the profile (such as TTL or routing keys) should
     * be configured explicitly on the context.</p>
     */
    public enum QueueProfile {

        /**
         * General-purpose queue. No special arguments, prefetch of 200.
         * Suitable for most event types.
         */
        STANDARD(
                Map.of(),
                200
        ),

        /**
         * Priority queue for events that must be processed before others regardless of
         * arrival order (e.g. authentication failures, security alerts).
         * Enables RabbitMQ's native priority field on every message.
         * Uses a small prefetch (20) so that priority ordering is largely respected.
         */
        HIGH_PRIORITY(
                Map.of("x-max-priority", 10),
                20
        ),

        /**
         * Bulk / background job queue for high-volume, low-latency-tolerance events
         * (e.g. audit logs, batch notifications).
         * Switches the queue to lazy mode so messages are written to disk immediately,
         * keeping RAM free at the cost of slightly higher latency per message.
         */
        BULK(
                Map.of("x-queue-mode", "lazy"),
                500
        ),

        /**
         * Resilient queue with Dead Letter Exchange enabled.
         * Any message that is rejected ({@code basicNack} without requeue) or expires
         * (TTL reached) is routed to the configured DLX exchange under {@code dead.letter}
         * routing key, so it can be inspected or replayed later.
         * Pair with a DLQ consumer using the STANDARD or BULK profile.
         */
        DLQ_ENABLED(
                Map.of(
                        "x-dead-letter-exchange", "telbetixDlxExchange",
                        "x-dead-letter-routing-key", "dead.letter"
                ),
                200
        );

        /**
         * The profile's queue arguments, merged into the queue declaration by contexts that apply
         * the profile.
         */
        private final Map<String, Object> extraArgs;
        private final int defaultQos;

        QueueProfile(Map<String, Object> extraArgs, int defaultQos) {
            this.extraArgs = extraArgs;
            this.defaultQos = defaultQos;
        }

        /** Immutable map of RabbitMQ queue arguments contributed by this profile. */
        public Map<String, Object> extraArgs() { return extraArgs; }

        /** Recommended QoS prefetch count for this profile. */
        public int defaultQos() { return defaultQos; }
    }

    /**
     * Reads the broker URI from the standard message broker data source; a malformed URI or TLS
     * setup error is rethrown unchecked, while network failures stay IOException or
     * TimeoutException.
     */
    public void generateConnection() throws IOException, TimeoutException {
        ConnectionFactory factory = new ConnectionFactory();
        MessageBrokerDataSource ds = DataSourceConfigurationManager.getStandardMessageBrokerDataSource();
        try {
            factory.setUri(ds.getUri());
        } catch (URISyntaxException | NoSuchAlgorithmException | KeyManagementException e) {
            throw new RuntimeException(e);
        }
        this.connection = factory.newConnection();
    }

    /**
     * Requires generateConnection to have run first. Declares the exchange as a durable topic
     * exchange, which is idempotent only if an existing exchange has the same type and durability.
     */
    public void createChannel(String exchange) throws IOException {
        if (this.connection == null) {
            throw new RuntimeException("Connection isn't instantiated");
        }

        this.channel = connection.createChannel();
        this.channel.exchangeDeclare(exchange, "topic", true);
    }

    /**
     * Declares a durable, non-exclusive, non-auto-delete queue bound to "<queueName>.in". The ttl
     * is put into x-message-ttl only when it is not null.
     */
    public void createChannelWithQueue(String exchange, String queueName, Long ttl, Integer qos) throws IOException {
        Map<String, Object> args = new HashMap<>();
        // x-message-ttl must match any existing declaration of this queue, or the broker rejects
        // the queueDeclare and closes the channel.
        if (ttl != null) {
            args.put("x-message-ttl", ttl);
        }

        this.createChannel(exchange);
        this.channel.queueDeclare(queueName, true, false, false, args);
        // Prefetch count — limits how many unacked messages RabbitMQ can push to this
        // consumer at once. Only applied when a value is given.
        if (qos != null) {
            this.channel.basicQos(qos);
        }
        // The routing key is derived from the queue name: queue "ORDERS" is bound with key
        // "ORDERS.in".
        this.channel.queueBind(queueName, exchange, queueName + SUFFIX_ROUTING_KEY);
    }

    // Getters and setters
    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }
}
