/*
 * Runs a flux through the v3 executeFun route of a started micro executor and checks how MongoDB's
 * flux_executions collection records it. Setup writes the config and a GREETINGS flux script into
 * the app library, then starts MongoDB and the executor. runFlux sends the FUN that names the
 * flux, and execution reads back the one tracking document the run left. One test follows a
 * scripted flux to COMPLETED, and the other follows a flux without a script to FAILED at its first
 * bad FUN.
 */
package com.telbetix.kokos.sdk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.model.Filters;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.entrypoint.restapi.Main;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.nio.file.Path;
import java.util.Base64;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A flux run by a service of a started me-java-example (SDK_TEST_025 FLUX): its FUNs from
 * SCP_A11/&lt;name&gt;.yaml of the app library, else from the FUN LOA11_SEY, each dispatched and
 * tracked in MongoDB (flux_executions).
 */
class FluxUtilsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        // The script lists two GREET calls with object 1 codes A and B, and stopOnError is set, so
        // the first test expects two steps ending at the B call.
        MicroExecutorTestSupport.writeAppLibrary(home, "SCP_A11/GREETINGS.yaml", """
                fun:
                  - F(EXB;SDK_TEST_SVC;GREET) 1(;;A)
                  - F(EXB;SDK_TEST_SVC;GREET) 1(;;B)
                setup: {stopOnError: true}
                """);
        // MongoDB has to be up before the executor starts, because flux runs are recorded there
        // and both tests read them back.
        MicroExecutorTestSupport.startMongo();
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    /** The v3 route, so the app (and its library) is this micro executor's. */
    private static JsonNode runFlux(String name) throws Exception {
        // The flux name goes in object 1's k, with t and p left empty, so for example GREETINGS
        // selects SCP_A11/GREETINGS.yaml.
        String fun = "{\"component\": \"EXB\", \"service\": \"SDK_TEST_025\", \"function\": \"FLUX\", \"obj1\": {\"t\": \"\", \"p\": \"\", \"k\": \"" + name + "\"}}";
        // X-Data-Auth carries the JSON user as Base64, and this user is what the first test
        // expects in the execution's user field.
        String auth = Base64.getEncoder().encodeToString("{\"username\": \"JOHN\"}".getBytes());
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/standard/v3/executeFun", fun,
                "Accept", "application/telbetix-json", "X-Data-Auth", auth).body());
    }

    private static Document execution(String field, String value) {
        // Each lookup opens its own client on the configured document database URI, and
        // try-with-resources closes it after the single query.
        try (MongoClient client = MongoClients.create(MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource().getUri())) {
            // first() returns null when nothing matches, so a flux that was never tracked fails
            // the caller's assertions with a NullPointerException rather than a clear message.
            return client.getDatabase("data_shared").getCollection("flux_executions").find(Filters.eq(field, value)).first();
        }
    }

    @Test
    void aScriptedFluxRunsEachFunAndIsTrackedCompleted() throws Exception {
        // A completed flux answers its flux id as the VALUE cell of the first row, and that id is
        // the key for finding its tracking document.
        String fluxId = runFlux("GREETINGS").get("rows").get(0).get("cells").get("VALUE").get("value").asText();
        Document execution = execution("fluxId", fluxId);
        assertEquals("COMPLETED", execution.getString("status"));
        // lastStep is the last FUN run, and steps counts both calls, so progress reaches 100.
        assertEquals("F(EXB;SDK_TEST_SVC;GREET) 1(;;B)", execution.getString("lastStep"));
        assertEquals(2, execution.getInteger("steps"));
        assertEquals(100, ((Number) execution.get("progress")).intValue());
        assertEquals("JOHN", execution.getString("user"));
    }

    @Test
    void aFluxFromLoa11SeyStopsAtTheFirstErrorAndIsTrackedFailed() throws Exception {
        // The library holds no LEGACY script, so the flux comes from LOA11_SEY, and its failing
        // FUN comes back as an ERROR message instead of a flux id.
        JsonNode message = runFlux("LEGACY").get("messages").get(0);
        assertEquals("ERROR", message.get("gravity").asText());
        assertTrue(message.get("message").asText().contains("Failed to execute fun: F(EXB;SDK_TEST_SVC;NO.FUN)"), message.toString());
        // The failed run returned no id, so the document is found by flux name instead.
        Document execution = execution("fluxName", "LEGACY");
        assertEquals("FAILED", execution.getString("status"));
        // Only one step is counted because the run stops at the first FUN that fails.
        assertEquals(1, execution.getInteger("steps"));
        assertTrue(execution.getString("error").contains("NO.FUN"), execution.toJson());
    }
}
