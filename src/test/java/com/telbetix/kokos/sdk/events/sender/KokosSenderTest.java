package com.telbetix.kokos.sdk.events.sender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Envelope;
import com.telbetix.kokos.sdk.events.RabbitMQManager;
import com.telbetix.kokos.sdk.events.model.TelbetixCommand;
import com.telbetix.kokos.sdk.events.producer.EventProducer;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A KokosSender consumes CMD-&lt;id&gt; on telbetixCmdExchange: each command is handed to it with the
 * configuration of the command's environment; a command for an environment without one is
 * rejected unhandled.
 */
class KokosSenderTest {

    @Test
    void aCommandReachesTheSenderWithItsEnvironmentsConfigurationAndOneWithoutIsRejected() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        String id = "T002-SND-" + System.nanoTime() % 100000;
        Path config = Files.createDirectories(home.resolve("etc/kokos/kokos-senders/prod")).resolve(id + ".yaml");
        Files.writeString(config, "id: " + id + "\n");

        BlockingQueue<TelbetixCommand> handled = new LinkedBlockingQueue<>();
        KokosSender sender = new KokosSender(id) {
            @Override
            public void handleDelivery(TelbetixCommand command, String consumerTag, Envelope envelope, AMQP.BasicProperties properties) {
                handled.add(command);
            }
        };
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri("amqp://guest:guest@127.0.0.1:5672");
        try (sender; Connection connection = factory.newConnection()) {
            sender.execute();
            String routingKey = RabbitMQManager.SENDER_PREFIX + id + RabbitMQManager.SUFFIX_ROUTING_KEY;
            EventProducer.getInstance().publish(RabbitMQManager.TELBETIX_EXCHANGE_CMD, routingKey,
                    new TelbetixCommand("test", 1L, "prod", Map.of("ACTION", "PRINT")));
            TelbetixCommand command = handled.poll(15, TimeUnit.SECONDS);
            assertEquals("prod", command.getEnvironment());
            assertEquals("PRINT", command.getDataTable().get("ACTION"));
            assertEquals(id, sender.getSenderConfiguration().getId());

            EventProducer.getInstance().publish(RabbitMQManager.TELBETIX_EXCHANGE_CMD, routingKey,
                    new TelbetixCommand("test", 2L, "qa", Map.of("ACTION", "PRINT")));
            assertNull(handled.poll(2, TimeUnit.SECONDS));
            Channel channel = connection.createChannel();
            assertEquals(0, channel.queueDeclarePassive(RabbitMQManager.SENDER_PREFIX + id).getMessageCount(), "rejected, not requeued");

            // a body that is no command is rejected too, and the next command still reaches the sender
            channel.basicPublish(RabbitMQManager.TELBETIX_EXCHANGE_CMD, routingKey, null, "no command".getBytes(StandardCharsets.UTF_8));
            EventProducer.getInstance().publish(RabbitMQManager.TELBETIX_EXCHANGE_CMD, routingKey,
                    new TelbetixCommand("test", 3L, "prod", Map.of("ACTION", "PRINT")));
            assertNotNull(handled.poll(15, TimeUnit.SECONDS));
            assertTrue(sender.getChannel().isOpen());
            assertEquals(0, channel.queueDeclarePassive(RabbitMQManager.SENDER_PREFIX + id).getMessageCount(), "rejected, not requeued");
            channel.queueDelete(RabbitMQManager.SENDER_PREFIX + id);
        }
    }
}
