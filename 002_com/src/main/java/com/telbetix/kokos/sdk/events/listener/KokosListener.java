/*
 * Base for event listeners. Construction loads the listener's YAML configuration, first
 * regenerating it from legacy tables when an app is given, refuses inactive listeners, and then
 * connects with retries. init uses a RabbitMQManager to open a connection and a queue named after
 * the listener id on the event exchange. fireEvent publishes to that exchange with the id plus
 * ".in", which is the key that queue is bound to. Subclasses supply execute.
 */
package com.telbetix.kokos.sdk.events.listener;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.telbetix.kokos.sdk.events.EventUtils;
import com.telbetix.kokos.sdk.events.RabbitMQManager;
import com.telbetix.kokos.sdk.events.model.A37Config;
import com.telbetix.kokos.sdk.events.model.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.events.model.TelbetixEvent;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KokosListener implements AutoCloseable{
    Logger logger = LoggerFactory.getLogger(KokosListener.class);
    private A37Config listenerConfiguration;
    private Connection connection;
    private Channel channel;
    private RabbitMQManager rabbitMQManager;

    /**
     * Takes the id and app from LISTENER_ID and LISTENER_APP; when LISTENER_APP is unset, the
     * legacy regeneration is skipped.
     */
    public KokosListener() {
        this(System.getenv().get("LISTENER_ID"), System.getenv().get("LISTENER_APP"));
    }

    public KokosListener(String id) {
        this(id, null);
    }

    public KokosListener(String id, String app) {
        // A failed legacy read is only logged, so loading goes on with whatever YAML file already
        // exists; if there is none, loadListenerConfigurations throws.
        if (app != null) {
        try {
                ListenerLegacyConfigReader legacyConfig = new ListenerLegacyConfigReader();
                legacyConfig.readLegacyConfig(id, app);
            } catch (Exception e) {
                logger.error("Error reading legacy configuration for listener: {}",id, e);
            }
        }

        listenerConfiguration = EventUtils.loadListenerConfigurations(id);

        boolean initialized = false;
        int retry = 0;

        // After the first failed init, each loop pass tries again and then sleeps 2^retry seconds:
        // 2, 4, 8, 16, then 32. That allows at most six attempts before the process exits with
        // status -1. The sleep also follows a successful attempt inside the loop. A missing
        // RabbitMQ variable throws out of init instead of returning false, so it ends construction
        // at once.
        if (listenerConfiguration.isActive()) {
            // Retry initialization up to 5 times with exponential interval, then exit
            initialized = init();
            while (!initialized) {
                if (retry >= 5) {
                    System.exit(-1);
                }
                initialized = init();
                retry++;
                try {
                    Thread.sleep((long) (Math.pow(2, retry) * 1000));
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            throw new RuntimeException("Listener " + listenerConfiguration.getId() + " is inactive");
        }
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

    public A37Config getA37Config() {
        return listenerConfiguration;
    }

    public void setA37ListenerConfig(A37Config listenerConfiguration) {
        this.listenerConfiguration = listenerConfiguration;
    }

    public abstract void execute() throws Throwable;


    /**
     * The manager, connection and channel are kept across attempts. A retry after a failed queue
     * setup therefore reuses the open connection and redoes only the channel step. The queue TTL
     * comes from the configuration, and no prefetch limit is set.
     */
    private boolean init() {
        String listenerId = listenerConfiguration.getId();
        if (this.rabbitMQManager == null) {
            this.rabbitMQManager = new RabbitMQManager();
        }
        try {
            if (this.connection == null) {
                rabbitMQManager.generateConnection();
                this.connection = rabbitMQManager.getConnection();
            }

            if (this.channel == null) {
                rabbitMQManager.createChannelWithQueue(RabbitMQManager.TELBETIX_EXCHANGE_EVT, listenerId, listenerConfiguration.getTtl(), null);
                this.channel = rabbitMQManager.getChannel();
            }
            return true;
        } catch (IOException | TimeoutException e) {
            logger.warn("Rabbit connection not ready");
            return false;
        }
    }

    public void fireEvent(TelbetixEvent event) throws Throwable {
        this.channel.basicPublish(RabbitMQManager.TELBETIX_EXCHANGE_EVT, getRoutingKey(), null, ObjectMapperWrapper.getWriter().writeValueAsBytes(event));
    }

    private String getRoutingKey() {
        return this.listenerConfiguration.getId() + RabbitMQManager.SUFFIX_ROUTING_KEY;
    }

    /**
     * The channel is closed before its connection. Broker or timeout errors are rethrown
     * unchecked, since close declares no checked exceptions.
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

}
