package com.telbetix.kokos.sdk.caller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.entrypoint.restapi.Main;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A KokosFallbackService (SDK_TEST_FALLBACK) through a started me-java-example: any function, and one that throws. */
class KokosFallbackServiceTest {

    private static int port;

    @BeforeAll
    static void start() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    private static JsonNode firstMessage(String function) throws Exception {
        HttpResponse<String> response = MicroExecutorTestSupport.post(port, "/api/v2/executeFun",
                MicroExecutorTestSupport.executeFunPayload("EXB", "SDK_TEST_FALLBACK", function, "X1", "JOHN"),
                "Accept", "application/telbetix-json");
        assertEquals(200, response.statusCode());
        return new ObjectMapper().readTree(response.body()).get("messages").get(0);
    }

    @Test
    void everyFunctionReachesTheOneExecute() throws Exception {
        JsonNode message = firstMessage("ANY.FUN");
        assertEquals("ran ANY.FUN", message.get("message").asText());
    }

    @Test
    void theServicesOwnErrorIsAnswered() throws Exception {
        JsonNode message = firstMessage("FAIL");
        assertEquals("ERROR", message.get("gravity").asText());
        assertEquals("no X1", message.get("message").asText(), message.toString());
    }
}
