package com.telbetix.kokos.sdk.events.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.rabbitmq.client.impl.NetworkConnection;
import com.telbetix.kokos.sdk.events.RabbitMQManager;
import com.telbetix.kokos.sdk.events.RetryPolicy;
import com.telbetix.kokos.sdk.events.model.TelbetixEvent;
import com.telbetix.kokos.sdk.events.producer.EventProducer;
import com.telbetix.kokos.sdk.health.HealthState;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * EventConsumer against the machine's RabbitMQ: a handler that fails has its event rejected and,
 * on a DLQ_ENABLED queue, dead-lettered; a connection the broker drops turns the health flags and
 * isLive off and ends startConsumer with the loss.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EventConsumerTest {

    private static final String QUEUE = "T002-EVT-" + System.nanoTime() % 100000;
    private static final String DEAD_LETTERS = QUEUE + "-DLQ";
    private static final HealthState HEALTH = new HealthState();
    private static final AtomicInteger HANDLED = new AtomicInteger();
    private static Connection connection;
    private static Channel channel;
    private static CompletableFuture<Void> consumer;

    @BeforeAll
    static void start() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri("amqp://guest:guest@127.0.0.1:5672");
        connection = factory.newConnection();
        channel = connection.createChannel();
        channel.exchangeDeclare("telbetixDlxExchange", "topic", true);
        channel.queueDeclare(DEAD_LETTERS, false, false, true, null);
        channel.queueBind(DEAD_LETTERS, "telbetixDlxExchange", "dead.letter");

        EventConsumerStartupContext<TelbetixEvent> context = new EventConsumerStartupContext<>(QUEUE, TelbetixEvent.class, event -> {
            HANDLED.incrementAndGet();
            if ("FAIL".equals(event.getDataTable().get("ORDER"))) {
                throw new IllegalStateException("handler failed");
            }
        });
        context.applyProfile(RabbitMQManager.QueueProfile.DLQ_ENABLED);
        context.setHealthState(HEALTH);
        consumer = CompletableFuture.runAsync(() -> {
            try {
                EventConsumer.startConsumerWithRetry(new RetryPolicy(0, 1), context);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        long end = System.currentTimeMillis() + 30_000;
        while (!EventConsumer.isReady() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        channel.queueDelete(QUEUE);
        connection.close();
    }

    @Test
    @Order(1)
    void anEventWhoseHandlerFailsIsDeadLetteredAndTheOthersAreAcknowledged() throws Exception {
        assertTrue(EventConsumer.isReady() && EventConsumer.isLive() && HEALTH.isLive() && HEALTH.isReady());
        EventProducer producer = EventProducer.getInstance();
        producer.publish(RabbitMQManager.TELBETIX_EXCHANGE_EVT, QUEUE + ".in", new TelbetixEvent("test", 1L, Map.of("ORDER", "FAIL")));
        producer.publish(RabbitMQManager.TELBETIX_EXCHANGE_EVT, QUEUE + ".in", new TelbetixEvent("test", 2L, Map.of("ORDER", "OK")));

        GetResponse dead = null;
        long end = System.currentTimeMillis() + 15_000;
        while (dead == null && System.currentTimeMillis() < end) {
            dead = channel.basicGet(DEAD_LETTERS, true);
            Thread.sleep(100);
        }
        assertNotNull(dead, "the failed event reaches the dead-letter exchange");
        assertTrue(new String(dead.getBody()).contains("\"FAIL\""));
        assertNotNull(dead.getProps().getHeaders().get("x-death"));
        while (HANDLED.get() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        assertEquals(0, channel.basicGet(DEAD_LETTERS, true) == null ? 0 : 1, "the handled event is acknowledged, not dead-lettered");
        assertEquals(0, channel.queueDeclarePassive(QUEUE).getMessageCount());
    }

    @Test
    @Order(2)
    void aConnectionDroppedByTheBrokerTurnsTheHealthFlagsOffAndEndsTheConsumer() throws Exception {
        Field field = EventConsumer.class.getDeclaredField("sharedConnectionRef");
        field.setAccessible(true);
        NetworkConnection consumerConnection = (NetworkConnection) field.get(null);
        String name = "127.0.0.1:" + consumerConnection.getLocalPort() + " -> 127.0.0.1:5672";
        String pid = rabbitmqctl("list_connections", "pid", "name", "-q", "--no-table-headers").lines()
                .filter(line -> line.endsWith("\t" + name)).map(line -> line.split("\t")[0]).findFirst().orElseThrow();
        rabbitmqctl("close_connection", pid, "the test drops the connection");

        Throwable failure = null;
        try {
            consumer.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            failure = e.getCause().getCause();
        }
        assertInstanceOf(IOException.class, failure);
        assertTrue(failure.getMessage().startsWith("RabbitMQ connection lost"));
        assertFalse(EventConsumer.isReady());
        assertFalse(HEALTH.isLive());
        assertFalse(HEALTH.isReady());
    }

    @Test
    @Order(3)
    void anInterruptedConsumerClosesItsConnectionAndIsNoLongerReady() throws Exception {
        HealthState health = new HealthState();
        EventConsumerStartupContext<TelbetixEvent> context = new EventConsumerStartupContext<>(QUEUE, TelbetixEvent.class, event -> { });
        context.applyProfile(RabbitMQManager.QueueProfile.DLQ_ENABLED);
        context.setHealthState(health);
        Thread thread = new Thread(() -> {
            try {
                EventConsumer.startConsumer(context);
            } catch (Exception ignored) {
            }
        });
        thread.start();
        long end = System.currentTimeMillis() + 30_000;
        while (!EventConsumer.isReady() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(EventConsumer.isReady() && health.isReady());
        Field field = EventConsumer.class.getDeclaredField("sharedConnectionRef");
        field.setAccessible(true);
        Connection consumerConnection = (Connection) field.get(null);

        thread.interrupt();
        thread.join(10_000);
        assertFalse(EventConsumer.isReady());
        assertFalse(health.isReady());
        assertFalse(consumerConnection.isOpen());
    }

    @Test
    @Order(4)
    void aStartThatFailsOnAMalformedQosLeavesNoConnectionBehind() throws Exception {
        // The AMQP connection threads keep a JVM alive: the program ends only if the failed start closed them.
        Path program = Files.createTempDirectory("consumer").resolve("Start.java");
        Files.writeString(program, """
                import com.telbetix.kokos.sdk.events.consumer.*;
                public class Start {
                    public static void main(String[] args) throws Exception {
                        try {
                            EventConsumer.startConsumer(new EventConsumerStartupContext<>("%s",
                                    com.telbetix.kokos.sdk.events.model.TelbetixEvent.class, event -> { }));
                        } catch (NumberFormatException e) {
                            System.out.println("start failed: " + e);
                        }
                    }
                }
                """.formatted(QUEUE));
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"), program.toString())
                .redirectErrorStream(true).redirectOutput(program.resolveSibling("out.log").toFile());
        builder.environment().put("RABBITMQ_QOS", "many");
        Process process = builder.start();
        boolean ended = process.waitFor(30, TimeUnit.SECONDS);
        process.destroyForcibly();
        String output = Files.readString(program.resolveSibling("out.log"));
        assertTrue(output.contains("start failed: java.lang.NumberFormatException"), output);
        assertTrue(ended, "the program still runs after the failed start");
    }

    private static String rabbitmqctl(String... args) throws Exception {
        Process process = new ProcessBuilder(java.util.stream.Stream.concat(java.util.stream.Stream.of("rabbitmqctl"),
                java.util.Arrays.stream(args)).toList()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0, output);
        return output;
    }
}
