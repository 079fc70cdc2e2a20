/*
 * Abstract base for a RabbitMQ command consumer identified by a sender id. The constructor opens a
 * connection and a channel with the queue CMD- plus the id, and execute registers a manually
 * acknowledged consumer on it. Each delivery is parsed on the callback, then run on a virtual
 * thread that, under a shared lock, reloads the configuration for the command's environment, calls
 * the subclass handleDelivery and acks or rejects the message.
 */
package com.telbetix.kokos.sdk.events.sender;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.telbetix.kokos.sdk.events.EventUtils;
import com.telbetix.kokos.sdk.events.RabbitMQManager;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.events.model.SenderConfig;
import com.telbetix.kokos.sdk.events.model.TelbetixCommand;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KokosSender implements AutoCloseable {

    Logger logger = LoggerFactory.getLogger(KokosSender.class);

    /**
     * Starts one virtual thread per submitted command, so the RabbitMQ callback returns right
     * after submitting; commandLock still serializes the actual handling.
     */
    private final ExecutorService commandHandlerExecutor = Executors.newThreadPerTaskExecutor(Thread.ofVirtual().factory());
    /**
     * Guards senderConfiguration while a command's configuration is loaded and its handler runs.
     */
    private final ReentrantLock commandLock = new ReentrantLock();
    private SenderConfig senderConfiguration = new SenderConfig();
    private Connection connection;
    private Channel channel;

    /**
     * Static, so shared by every sender in the JVM; init overwrites both from RABBITMQ_QOS and
     * RABBITMQ_TTL only when it creates a new connection and the variable is set.
     */
    public static int rabbitmqQOS = 200;
    public static Long rabbitmqTTL = EventUtils.DEFAULT_TTL;


    /**
     * The id is stored first because init builds the queue name from it. While init keeps failing,
     * the loop sleeps 2, 4, 8, 16 and 32 seconds after successive retries; once retry reaches 5,
     * System.exit(-1) stops the whole JVM, not just this sender.
     */
    public KokosSender(String id) {
        senderConfiguration.setId(id);
        boolean initialized = false;
        int retry = 0;
        initialized = init();
        // Retry with exponential backoff, giving up after 5 attempts
        while (!initialized) {
            if (retry >= 5) {
                System.exit(-1);
            }
            initialized = init();
            retry += 1;
            try {
                Thread.sleep((long) (1000 * Math.pow(2, retry)));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Keeps any existing connection or channel, so a retry after a partial failure creates only
     * what is still null. IOException and TimeoutException return false to the constructor loop; a
     * non-numeric RABBITMQ_QOS or RABBITMQ_TTL throws NumberFormatException, which is not caught
     * here.
     */
    public boolean init() {
        String senderId = senderConfiguration.getId();
        try {
            RabbitMQManager rabbitMQManager = new RabbitMQManager();
            rabbitMQManager.setConnection(connection);
            if (connection == null) {
                rabbitMQManager.generateConnection();
                connection = rabbitMQManager.getConnection();

                if (System.getenv("RABBITMQ_QOS") != null) rabbitmqQOS = Integer.parseInt(System.getenv("RABBITMQ_QOS"));
                else logger.warn("Keeping default RABBITMQ_QOS: " + rabbitmqQOS);
                if (System.getenv("RABBITMQ_TTL") != null)
                    rabbitmqTTL = Long.parseLong(System.getenv("RABBITMQ_TTL"));
                else logger.warn("Keeping default RABBITMQ_TTL: " + rabbitmqTTL);
            }
            if (channel == null) {
                // Uses the TTL and QOS values current at this point, which is why the environment
                // overrides are read before the channel is created.
                rabbitMQManager.createChannelWithQueue("telbetixCmdExchange", ("CMD-" + senderId), rabbitmqTTL, rabbitmqQOS);
                channel = rabbitMQManager.getChannel();
            }
            return true;
        } catch (IOException | TimeoutException e) {
            logger.warn("Rabbit connection not ready", e);
            return false;
        }
    }

    /**
     * Requires a channel, i.e. a successful init. autoAck is false, so each delivery stays
     * unacknowledged until the consumer acks or rejects it; for id s1 the consumer tag is
     * CMD-s1.tag.
     */
    public void execute() throws IOException {
        String senderId = senderConfiguration.getId();
        String queueName = "CMD-" + senderId;
        if (channel != null) {
            EventSenderConsumer consumer = new EventSenderConsumer(channel, this);
            channel.basicConsume(queueName, false, queueName + ".tag", consumer);
        } else throw new RuntimeException("Channel equal to null for sender " + senderId);
    }

    /**
     * Runs on a handler thread while commandLock is held, after the configuration for the
     * command's environment has loaded; returning normally acks the message, and throwing rejects
     * it without requeue.
     */
    public abstract void handleDelivery(TelbetixCommand telbetixCommand, String consumerTag, Envelope envelope, AMQP.BasicProperties properties) throws IOException;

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

    public SenderConfig getSenderConfiguration() {
        return senderConfiguration;
    }

    public void setSenderConfiguration(SenderConfig senderConfiguration) {
        this.senderConfiguration = senderConfiguration;
    }

    /**
     * Closes the channel before the connection that owns it; a failure from either is rethrown as
     * a RuntimeException.
     */
    @Override
    public void close() {
        try {
            channel.close();
            connection.close();
        } catch (IOException | TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    private class EventSenderConsumer extends DefaultConsumer {
        private final KokosSender kokosSender;

        public EventSenderConsumer(Channel channel, KokosSender kokosSender) {
            super(channel);
            this.kokosSender = kokosSender;
        }

        @Override
        public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
                throws IOException {
            // Parsing runs on the consumer callback. A malformed body is rejected here without
            // requeue.
            TelbetixCommand command;
            try {
                command = ObjectMapperWrapper.getReader().readValue(body, TelbetixCommand.class);
            } catch (Exception e) {
                logger.error("Failed to parse command", e);
                getChannel().basicReject(envelope.getDeliveryTag(), false);
                return;
            }
            // The lock allows one command at a time to replace senderConfiguration and run its
            // handler, but commands waiting for it may acquire it in any order.
            commandHandlerExecutor.submit(() -> {
                commandLock.lock();
                try {
                    String environment = command.getEnvironment();
                    try {
                        senderConfiguration = EventUtils.loadSenderConfigurations(senderConfiguration.getId(), environment);
                    } catch (Exception e) {
                        logger.error("Failed to load config: {}", senderConfiguration.getId(), e);
                        getChannel().basicReject(envelope.getDeliveryTag(), false);
                        return;
                    }

                    try {
                        kokosSender.handleDelivery(command, consumerTag, envelope, properties);
                    } catch (Exception e) {
                        logger.error("Failed to send command", e);
                        getChannel().basicReject(envelope.getDeliveryTag(), false);
                        return;
                    }
                    // Reached only if the handler returns normally. If it throws, the message is
                    // rejected without requeue.
                    getChannel().basicAck(envelope.getDeliveryTag(), false);

                } catch (Exception e) {
                    // Reached when an ack or reject call itself fails; the error is only logged,
                    // and the delivery stays unacknowledged.
                    logger.error("Failed to send command", e);
                } finally {
                    commandLock.unlock();
                }
            });
        }
    }
}
