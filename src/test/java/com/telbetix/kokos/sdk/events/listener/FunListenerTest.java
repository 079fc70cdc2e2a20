package com.telbetix.kokos.sdk.events.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.telbetix.kokos.sdk.entrypoint.restapi.Main;
import com.telbetix.kokos.sdk.events.EventUtils;
import com.telbetix.kokos.sdk.events.RabbitMQManager;
import com.telbetix.kokos.sdk.events.model.TelbetixEvent;
import com.telbetix.kokos.sdk.events.producer.EventProducer;
import com.telbetix.kokos.service.LOA37_SE;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The listener program started as README says (env LISTENER_ID, LISTENER_APP): its configuration
 * is read from LOA37_SE on the ME (the app library's SCP_SET/LOA37_&lt;section&gt;.set) and written as
 * YAML, and an event that EventProducer publishes to its queue runs the exit FUN that configuration
 * names, on the ME, as the log of LOA37_SE shows.
 */
class FunListenerTest {

    private static Path home;
    private static Path lib;
    private static List<String> runs;

    @BeforeAll
    static void start() throws Exception {
        home = MicroExecutorTestSupport.newHome();
        int port = MicroExecutorTestSupport.freePort();
        lib = Files.createDirectories(home.resolve("libs/events/SCP_SET")).getParent();
        Files.writeString(lib.resolve("SCP_SET/LOA37_EMPTY.set"), "::A37.SUPPRV Active=\"1\"\n");
        Files.writeString(lib.resolve("registry.yaml"), """
                handlers:
                  me-java-example: {url: "http://127.0.0.1:%d"}
                services:
                  names:
                    LOA37_SE: {handler: me-java-example}
                """.formatted(port));
        Files.writeString(home.resolve("etc/kokos/apps.yaml"), """
                libs:
                  events: {path: "%s"}
                apps:
                  standard: {libs: [events]}
                """.formatted(lib));
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
        runs = MicroExecutorTestSupport.log(LOA37_SE.class);
    }

    @Test
    void anEventPublishedToTheListenersQueueRunsTheConfiguredFunOnTheMicroExecutor() throws Exception {
        String id = "LOA37_T002" + System.nanoTime() % 100000;
        Files.writeString(lib.resolve("SCP_SET/" + id + ".set"), """
                ::A37.SUPPRV Active="1"
                ::A37.CLSSEZ Pgm="EVT.RUN" EvtTTL="60000"
                ::A37.CNFSEZ Name="MODE" Value="TEST"
                ::SUB Cod="ORD"
                ::A37.SUBVAR Var="CODE" Value="X"
                ::A37.MSGVAR Name="ORDER"
                """);
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), FunListener.class.getName())
                .redirectErrorStream(true).redirectOutput(home.resolve(id + ".log").toFile());
        builder.environment().put("LISTENER_ID", id);
        builder.environment().put("LISTENER_APP", "standard");
        Process listener = builder.start();
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri("amqp://guest:guest@127.0.0.1:5672");
        try (Connection connection = factory.newConnection()) {
            awaitConsumer(connection, id, listener);

            JsonNode config = new ObjectMapper(new YAMLFactory())
                    .readTree(home.resolve("etc/kokos/kokos-listeners/" + id + ".yaml").toFile());
            assertTrue(config.get("active").asBoolean());
            assertEquals("LOA37_SE", config.get("pgm").asText());
            assertEquals("EVT.RUN", config.get("exit").asText());
            assertEquals(60000, config.get("ttl").asLong());
            assertEquals("TEST", config.get("listenerCfg").get("MODE").asText());
            assertEquals(id.replace("LOA37_", "") + ".ORD", config.get("subs").get(0).get("id").asText());
            assertEquals("ORDER", config.get("evtVariables").get(0).asText());

            EventProducer.getInstance().publish(RabbitMQManager.TELBETIX_EXCHANGE_EVT, id + RabbitMQManager.SUFFIX_ROUTING_KEY,
                    new TelbetixEvent("test", System.currentTimeMillis(), Map.of("ORDER", "42")));
            for (long end = System.currentTimeMillis() + 30_000; runs.isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
            }
            assertEquals(List.of("Exit run for the event: ORDER(42)"), runs);
        } finally {
            listener.destroy();
            listener.waitFor(10, TimeUnit.SECONDS);
            try (Connection connection = factory.newConnection()) {
                connection.createChannel().queueDelete(id);
            }
        }
    }

    @Test
    void aSectionWithoutAClassRowWritesNoConfiguration() {
        assertThrows(IllegalArgumentException.class, () -> new ListenerLegacyConfigReader().readLegacyConfig("LOA37_EMPTY", "standard"));
        assertFalse(Files.exists(home.resolve("etc/kokos/kokos-listeners/LOA37_EMPTY.yaml")));
    }

    @Test
    void theMessageVariablesOfEverySubAreKept() throws Exception {
        Files.writeString(lib.resolve("SCP_SET/LOA37_TWOSUBS.set"), """
                ::A37.SUPPRV Active="1"
                ::A37.CLSSEZ Pgm="EVT.RUN" EvtTTL="60000"
                ::SUB Cod="A"
                ::A37.MSGVAR Name="ORDER"
                ::SUB Cod="B"
                ::A37.MSGVAR Name="CUSTOMER"
                """);
        new ListenerLegacyConfigReader().readLegacyConfig("LOA37_TWOSUBS", "standard");
        JsonNode config = new ObjectMapper(new YAMLFactory())
                .readTree(EventUtils.LISTENERS_BASE_DIR.resolve("LOA37_TWOSUBS.yaml").toFile());
        assertEquals("[\"ORDER\",\"CUSTOMER\"]", config.get("evtVariables").toString());
    }

    private static void awaitConsumer(Connection connection, String queue, Process listener) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            assertTrue(listener.isAlive(), () -> "the listener stopped: " + log(queue));
            try (Channel channel = connection.createChannel()) {
                if (channel.queueDeclarePassive(queue).getConsumerCount() > 0) {
                    return;
                }
            } catch (Exception e) {
                // the queue is not declared yet
            }
            Thread.sleep(200);
        }
        throw new AssertionError("the listener did not consume its queue: " + log(queue));
    }

    private static String log(String id) {
        try {
            return Files.readString(home.resolve(id + ".log"));
        } catch (Exception e) {
            return e.toString();
        }
    }
}
