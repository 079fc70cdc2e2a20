/*
 * Wraps one RabbitMQ connection and its latest channel. generateConnection must run first, and
 * createChannel or createChannelWithQueue then open a channel on that connection and declare the
 * exchange, plus a queue when asked. The results stay in fields that callers read through the
 * getters after each step.
 */
package com.telbetix.kokos.sdk.events;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class RabbitMQManager {
    public static final String TELBETIX_EXCHANGE_EVT = "telbetixEvtExchange";
    public static final String TELBETIX_EXCHANGE_CMD = "telbetixCmdExchange";
    public static final String TELBETIX_EXCHANGE_BUSINESS_EVT = "telbetixBusinessEvtExchange";

    public static final String BUSINESS_EVT_QUEUE_NAME = "BUSINESS_EVT_QUEUE";


    public static final String SENDER_PREFIX = "CMD-";
    public static final String SUFFIX_ROUTING_KEY = ".in";
    public static final String SUFFIX_CONSUMER_TAG = ".tag";

    public static final int MAX_CONNECTION_RETRY = 5;
    
    private Connection connection;
    private Channel channel;

    /**
     * RABBITMQ_HOST, RABBITMQ_USER, RABBITMQ_PWD and RABBITMQ_PORT are all required. The first one
     * found missing ends the call with a RuntimeException before any network attempt. A
     * non-numeric port fails in Integer.parseInt with a NumberFormatException.
     */
    public void generateConnection() throws IOException, TimeoutException {
        ConnectionFactory factory = new ConnectionFactory();

        if(System.getenv().get("RABBITMQ_HOST")!=null){
            factory.setHost(System.getenv().get("RABBITMQ_HOST"));
        }else{
            throw new RuntimeException("Missing required environment variable RABBITMQ_HOST");
        }
        if(System.getenv().get("RABBITMQ_USER")!=null){
            factory.setUsername(System.getenv().get("RABBITMQ_USER"));
        }else{
            throw new RuntimeException("Missing required environment variable RABBITMQ_USER");
        }
        if(System.getenv().get("RABBITMQ_PWD")!=null){
            factory.setPassword(System.getenv().get("RABBITMQ_PWD"));
        }else{
            throw new RuntimeException("Missing required environment variable RABBITMQ_PWD");
        }
        if(System.getenv().get("RABBITMQ_PORT")!=null){
            factory.setPort(Integer.parseInt(System.getenv().get("RABBITMQ_PORT")));
        }else{
            throw new RuntimeException("Missing required environment variable RABBITMQ_PORT");
        }

        connection = factory.newConnection();
    }

    /**
     * Each call opens a new channel and puts it in the channel field in place of the earlier one.
     * It then declares a durable topic exchange, which succeeds again when the exchange already
     * exists with those settings.
     */
    public void createChannel(String exchange) throws IOException {

        if(connection == null){
            throw new RuntimeException("Connection isn't instantiated");
        }else{
            channel = connection.createChannel();

            // declare exchange
            channel.exchangeDeclare(exchange, "topic", true);
        }

    }

    /**
     * A null ttl leaves the queue arguments empty; otherwise the ttl becomes the per-queue message
     * TTL in milliseconds. The queue is durable, non-exclusive and not auto-deleted. A non-null
     * qos sets the channel's prefetch count. The binding key is the queue name plus ".in", so
     * queue ABC gets messages published with the key ABC.in.
     */
    public void createChannelWithQueue(String exchange, String queueName, Long ttl, Integer qos) throws IOException {
        Map<String, Object> args = new HashMap<>();
        if (ttl != null) {
            args.put("x-message-ttl", ttl);
        }

        createChannel(exchange);

        // declare queue
        channel.queueDeclare(queueName, true, false, false, args);

        if (qos != null) {
            channel.basicQos(qos);
        }

        // bind queue to exchange with a routing key
        channel.queueBind(queueName, exchange, queueName + SUFFIX_ROUTING_KEY);
    }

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
