/*
 * Opens a RabbitMQ connection from the standard message-broker data source and declares topic
 * exchanges and queues on a channel. The instance holds one connection and one channel.
 * generateConnection, or setConnection, must run before createChannel, and each createChannel or
 * createChannelWithQueue call replaces the stored channel with a new one. The constants name
 * shared exchanges and queues plus suffixes such as the .in routing-key suffix. QueueProfile pairs
 * sets of queue arguments with a default QoS number.
 */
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

public class RabbitMQManager {

    public static final String TELBETIX_EXCHANGE_EVT = "telbetixEvtExchange";
    public static final String TELBETIX_EXCHANGE_CMD = "telbetixCmdExchange";
    public static final String TELBETIX_EXCHANGE_BUSINESS_EVT = "telbetixBusinessEvtExchange";
    public static final String BUSINESS_EVT_QUEUE_NAME = "BUSINESS_EVT_QUEUE";
    public static final String TELBETIX_EXCHANGE_AUTH_EVT = "telbetixAuthEvtExchange";
    public static final String AUTHENTICATION_EVT_QUEUE_NAME = "AUTHENTICATION_EVT_QUEUE";
    public static final String SENDER_PREFIX = "CMD-";
    public static final String SUFFIX_ROUTING_KEY = ".in";
    public static final String SUFFIX_CONSUMER_TAG = ".tag";
    public static final int MAX_CONNECTION_RETRY = 5;

    private Connection connection;
    private Channel channel;

    /**
     * Each profile is a fixed set of queue-declaration arguments plus a default QoS number.
     * HIGH_PRIORITY enables message priorities up to 10, BULK asks for lazy queue mode, and
     * DLQ_ENABLED sends dead-lettered messages to telbetixDlxExchange with routing key
     * dead.letter. STANDARD adds no arguments.
     */
    public enum QueueProfile {

        STANDARD(Map.of(), 200),
        HIGH_PRIORITY(Map.of("x-max-priority", 10), 20),
        BULK(Map.of("x-queue-mode", "lazy"), 500),
        DLQ_ENABLED(Map.of(
                "x-dead-letter-exchange", "telbetixDlxExchange",
                "x-dead-letter-routing-key", "dead.letter"
        ), 200);

        /**
         * Built with Map.of, so the map returned by extraArgs cannot be modified.
         */
        private final Map<String, Object> extraArgs;
        private final int defaultQos;

        QueueProfile(Map<String, Object> extraArgs, int defaultQos) {
            this.extraArgs = extraArgs;
            this.defaultQos = defaultQos;
        }

        public Map<String, Object> extraArgs() {
            return extraArgs;
        }

        public int defaultQos() {
            return defaultQos;
        }
    }

    /**
     * setUri parses scheme, host, port, credentials and virtual host from the data source URI. Its
     * checked URI and TLS setup exceptions are rethrown unchecked, while I/O and timeout errors
     * from newConnection propagate as declared.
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

    public void createChannel(String exchange) throws IOException {
        // Fails fast when no connection has been made or set.
        if (connection == null) {
            throw new RuntimeException("Connection isn't instantiated");
        }
        this.channel = connection.createChannel();
        // Declares a durable topic exchange. Redeclaring an existing exchange with the same type
        // and durability leaves it unchanged, so repeated calls with one name are allowed.
        channel.exchangeDeclare(exchange, "topic", true);
    }

    /**
     * The TTL is put into the arguments only when it is not null. The queue is durable, non-exclusive
     * and not auto-deleted. Redeclaring an existing queue with different arguments makes the
     * broker close the channel.
     */
    public void createChannelWithQueue(String exchange, String queueName, Long ttl, Integer qos) throws IOException {
        // Example: a ttl of 60000 gives x-message-ttl 60000, so the broker expires messages after
        // 60 seconds in the queue. A null ttl leaves args empty.
        Map<String, Object> args = new HashMap<>();
        if (ttl != null) {
            args.put("x-message-ttl", ttl);
        }
        this.createChannel(exchange);
        channel.queueDeclare(queueName, true, false, false, args);
        if (qos != null) {
            // basicQos sets the prefetch limit for consumers on this new channel only. With a null
            // qos no limit is set.
            channel.basicQos(qos);
        }
        // Binds with routing key queueName + .in. For example, queue orders receives messages
        // published to the exchange with key orders.in.
        channel.queueBind(queueName, exchange, queueName + SUFFIX_ROUTING_KEY);
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * The setters let a caller supply an existing connection or channel instead of the ones
     * created here.
     */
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
