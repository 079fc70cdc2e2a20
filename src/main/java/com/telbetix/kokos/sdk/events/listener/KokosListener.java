/*
 * Base class for listeners that publish events to RabbitMQ. The constructor can first rebuild the
 * listener's configuration from the legacy source. It then loads the configuration by id and opens
 * a connection and a channel with a queue for that id, retrying with growing pauses. Subclasses
 * implement execute. fireEvent serializes an event to JSON and publishes it on the channel, and
 * close shuts the channel and then the connection. init fills connection and channel only while
 * each is still null, so a retry after a failed channel step keeps a connection that is already
 * open.
 */
package com.telbetix.kokos.sdk.events.listener;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.telbetix.kokos.sdk.events.EventUtils;
import com.telbetix.kokos.sdk.events.RabbitMQManager;
import com.telbetix.kokos.sdk.events.model.A37Config;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.events.model.TelbetixEvent;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KokosListener implements AutoCloseable{

    Logger logger=LoggerFactory.getLogger(KokosListener.class);
    private A37Config listenerConfiguration;
    private  Connection connection;
    private  Channel channel;

    /**
     * Takes the id and app from the LISTENER_ID and LISTENER_APP environment variables; when
     * LISTENER_APP is unset, the legacy read is skipped.
     */
    public KokosListener() {
        this(System.getenv("LISTENER_ID"), System.getenv("LISTENER_APP"));
    }

    public KokosListener(String id) {
        this(id, null);
    }

    /**
     * A failure in the legacy read is only logged, and loading by id still runs afterwards.
     */
    public KokosListener(String id, String app) {

        if (app != null) {
            try {
                ListenerLegacyConfigReader configReader = new ListenerLegacyConfigReader();
                configReader.readLegacyConfig(id, app);
            } catch (Exception e) {
                logger.error("Error reading legacy configuration for listener: {}", id, e);
            }
        }

        listenerConfiguration = EventUtils.loadListenerConfigurations(id);

        // The first attempt is not counted. Each loop pass checks the limit, calls init again,
        // increments retry and then sleeps 2^retry seconds (2 s, then 4 s, then 8 s), including
        // after an attempt that succeeds. Once retry reaches RabbitMQManager.MAX_CONNECTION_RETRY
        // at the top of a pass, the process exits with status -1.
        int retry = 0;
        // An inactive configuration ends construction with an exception, so no connection is
        // opened.
        if (listenerConfiguration.isActive()) {

            boolean initialized = init();

            while (!initialized) {
                if (retry >= RabbitMQManager.MAX_CONNECTION_RETRY) {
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
        }else{
            throw new RuntimeException("Listener "+listenerConfiguration.getId() +" is inactive" );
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
     * Returns true once both connection and channel are set, and false on IOException or
     * TimeoutException; any other exception propagates out of the constructor.
     */
    private boolean init(){

        String listenerId = listenerConfiguration.getId();

        RabbitMQManager rabbitMQManager = new RabbitMQManager();
        rabbitMQManager.setConnection(connection);

            try {
                if (connection == null) {
                    rabbitMQManager.generateConnection();
                    connection = rabbitMQManager.getConnection();

                    //else connection exist
                }

                if (channel == null) {
                    // Asks the manager for a channel with a queue for this listener id on
                    // telbetixEvtExchange, passing the configured TTL.
                    rabbitMQManager.createChannelWithQueue("telbetixEvtExchange", listenerId, listenerConfiguration.getTtl(), null);
                    channel = rabbitMQManager.getChannel();
                }
                return true;
            } catch (IOException | TimeoutException e) {
            logger.warn("Rabbit connection not ready");
            return false;
        }
    }

    public void fireEvent(TelbetixEvent dataEvt) throws Throwable {
        // Publishes with routing key "<id>.in" on telbetixEvtExchange; the channel must already be
        // open, so call this only after construction.
        channel.basicPublish("telbetixEvtExchange", this.getRoutingKey(), null, ObjectMapperWrapper.getWriter().writeValueAsBytes(dataEvt));
    }

    /**
     * For the id "abc" the key is "abc.in".
     */
    private String getRoutingKey() {
        return listenerConfiguration.getId()+".in";
    }

    /**
     * The channel is closed before the connection; if the channel close throws, the connection is
     * left open and the exception is rethrown unchecked.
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
