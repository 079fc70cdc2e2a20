package com.telbetix.kokos.sdk.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessEvent;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * EventUtils.submitBusinessEvent publishes to telbetixBusinessEvtExchange with the routing key of
 * BUSINESS_EVT_QUEUE, which must exist.
 */
class EventUtilsTest {

    @Test
    void aBusinessEventIsPublishedForTheBusinessQueue() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri("amqp://guest:guest@127.0.0.1:5672");
        try (Connection connection = factory.newConnection()) {
            Channel channel = connection.createChannel();
            try {
                channel.queueDeclarePassive(RabbitMQManager.BUSINESS_EVT_QUEUE_NAME);
            } catch (Exception absent) {
                channel = connection.createChannel();
                channel.queueDeclare(RabbitMQManager.BUSINESS_EVT_QUEUE_NAME, true, false, false, Map.of("x-message-ttl", EventUtils.DEFAULT_TTL));
            }
            channel.exchangeDeclare(RabbitMQManager.TELBETIX_EXCHANGE_BUSINESS_EVT, "topic", true);
            String copy = channel.queueDeclare().getQueue();
            channel.queueBind(copy, RabbitMQManager.TELBETIX_EXCHANGE_BUSINESS_EVT,
                    RabbitMQManager.BUSINESS_EVT_QUEUE_NAME + RabbitMQManager.SUFFIX_ROUTING_KEY);

            EventUtils.submitBusinessEvent(new TelbetixBusinessEvent("CLI_CREATE", "standard", "JOHN", 7L, "CLI", "42", "{\"name\":\"ACME\"}"));

            GetResponse message = null;
            for (int i = 0; i < 100 && message == null; i++) {
                message = channel.basicGet(copy, true);
                Thread.sleep(100);
            }
            assertNotNull(message);
            TelbetixBusinessEvent event = ObjectMapperWrapper.getReader().readValue(message.getBody(), TelbetixBusinessEvent.class);
            assertEquals("CLI_CREATE", event.getEventType());
            assertEquals("standard", event.getApp());
            assertEquals("JOHN", event.getUser());
            assertEquals(7L, event.getTimestamp());
            assertEquals("42", event.getObjCode());
            assertEquals("{\"name\":\"ACME\"}", event.getData());
        }
    }
}
