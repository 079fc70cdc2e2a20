/*
 * Starts the executor once per class through its Main, in a fresh home on a free port, and probes
 * it over HTTP. It checks the health and swagger endpoints, a successful executeFun whose reply is
 * a table in the core format, and the error replies for an unknown service, an unknown function
 * and malformed JSON. One test uses the core-format printer directly, with no server, to check how
 * it writes a row and a tree of nodes.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataStructureCorePrinter;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * me-java-example started through its Main: health, swagger, and executeFun through the SDK's
 * dispatch to a service class, with the SDK's error replies.
 */
class MainTest {

    /**
     * One mapper for parsing every response; reading trees shares no state between calls.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static Path home;
    private static int port;

    /**
     * Writes the executor's config with no extra settings before Main starts, since Main reads it
     * at start.
     */
    @BeforeAll
    static void start() throws Exception {
        home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    @Test
    void startsWithItsConfigurationAndAnswersHealthAndSwagger() throws Exception {
        // Main writes apps.yaml with its defaults when the home has none.
        assertTrue(Files.exists(home.resolve("etc/kokos/apps.yaml")), "apps.yaml is written with its defaults");
        assertEquals(200, MicroExecutorTestSupport.get(port, "/livez").statusCode());
        assertEquals(200, MicroExecutorTestSupport.get(port, "/readyz").statusCode());
        HttpResponse<String> swagger = MicroExecutorTestSupport.get(port, "/swagger/index.html");
        assertEquals(200, swagger.statusCode());
        // The swagger page must list the executeFun path.
        assertTrue(swagger.body().contains("/api/v2/executeFun"));
    }

    @Test
    void executeFunRunsTheServiceMethodAndAnswersItsTableInTheCoreFormat() throws Exception {
        // No Accept header is sent here, so the reply is the core format, with type, serviceInfo
        // and data.
        HttpResponse<String> response = MicroExecutorTestSupport.post(port, "/api/v2/executeFun", """
                {"fun": {"component": "EXB", "service": "MU_250_15A", "function": "GET.NAM", "INPUT": "NAM(JOHN)"},
                 "context": {"user": {"sessionId": "s-1", "username": "JOHN", "app": "standard"}, "locale": "en"}}
                """);
        assertEquals(200, response.statusCode());
        JsonNode table = MAPPER.readTree(response.body());
        assertEquals("TelbetixDataTable", table.get("type").asText());
        assertEquals("MU_250_15A", table.get("serviceInfo").get("serviceName").asText());
        // the core format keys each row's values by column title
        assertEquals("HELLO JOHN", table.get("data").get(0).get("Response").asText());
    }

    @Test
    void theCoreFormatWritesACellWithoutValueAndTheChildrenOfAnOpenNodeOnce() throws Exception {
        // Each case gets a new printer, so the node case starts with no state left from the row
        // case.
        TelbetixDataStructureCorePrinter printer = new TelbetixDataStructureCorePrinter();
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        // Cell B is built with no value; the row must still print, with A keyed by its name.
        printer.printTelbetixDataRow(rows, TelbetixDataRowBuilder.builder()
                .cell("A", TelbetixDataCellBuilder.builder().value("x").build())
                .cell("B", TelbetixDataCellBuilder.builder().build()).build());
        assertTrue(rows.toString().contains("\"A\":\"x\""), rows.toString());

        printer = new TelbetixDataStructureCorePrinter();
        ByteArrayOutputStream nodes = new ByteArrayOutputStream();
        TelbetixDataNode child = TelbetixDataNodeBuilder.builder().value("C1").build();
        // The parent is printed with its child attached and the flag true, then the child on its
        // own with false, then the open node is closed.
        printer.printTelbetixDataNode(nodes, TelbetixDataNodeBuilder.builder().value("P").child(child).build(), true);
        printer.printTelbetixDataNode(nodes, child, false);
        printer.printTelbetixDataNodeClosure(nodes);
        // split with limit -1 keeps trailing empty parts, so the part count minus one is how many
        // times the children key appears; across all three calls it must appear exactly once.
        assertEquals(1, nodes.toString().split("\"children\"", -1).length - 1, nodes.toString());
    }

    @Test
    void unknownServiceOrFunctionAnswersAnErrorMessageAndBadJsonA400() throws Exception {
        // Two cases: a service that does not exist, and a known service with a function it lacks.
        for (String[] fun : new String[][]{{"NO_SUCH_SERVICE", "GREET"}, {"SDK_TEST_SVC", "NO.FUN"}}) {
            HttpResponse<String> response = MicroExecutorTestSupport.post(port, "/api/v2/executeFun",
                    MicroExecutorTestSupport.executeFunPayload("EXB", fun[0], fun[1], "X", "JOHN"),
                    "Accept", "application/telbetix-json");
            // Both errors come back as HTTP 200 carrying an ERROR message, not as an HTTP error
            // status.
            assertEquals(200, response.statusCode());
            JsonNode message = MAPPER.readTree(response.body()).get("messages").get(0);
            assertEquals("ERROR", message.get("gravity").asText());
        }
        // A body that is not JSON gets a 400, and the reply body repeats that status.
        HttpResponse<String> bad = MicroExecutorTestSupport.post(port, "/api/v2/executeFun", "{not json");
        assertEquals(400, bad.statusCode());
        assertEquals(400, MAPPER.readTree(bad.body()).get("status").asInt());
    }
}
