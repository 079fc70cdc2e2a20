package com.telbetix.kokos.sdk.caller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.entrypoint.restapi.Main;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The error paths of a FUN whose service the registry gives to another handler, through a started
 * me-java-example (the forward itself runs between two MEs in me.entrypoint.restapi.MainTest).
 */
class MicroExecutorServiceCallerTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    private static HttpResponse<String> run(String handler, String handlerUrl) throws Exception {
        String payload = """
                {"fun": {"component": "EXB", "service": "REMOTE_SVC", "function": "GET", "obj1": {"t": "", "p": "", "k": "K1"}},
                 "context": {"user": {"sessionId": "s-1", "username": "JOHN", "app": "standard"}, "locale": "en",
                             "app": {"registry": {"handlers": {"other": "%s"}, "services": {"REMOTE_SVC": "%s"}}}}}
                """.formatted(handlerUrl, handler);
        return MicroExecutorTestSupport.post(port, "/api/v2/executeFun", payload, "Accept", "application/telbetix-json");
    }

    @Test
    void anUndefinedHandlerGivesAnErrorMessageAndOneThatDoesNotAnswerA500() throws Exception {
        JsonNode message = MAPPER.readTree(run("ghost", "http://127.0.0.1:" + MicroExecutorTestSupport.freePort()).body()).get("messages").get(0);
        assertEquals("ERROR", message.get("gravity").asText());
        assertEquals("Handler ghost not defined", message.get("message").asText());

        HttpResponse<String> unreachable = run("other", "http://127.0.0.1:" + MicroExecutorTestSupport.freePort());
        assertEquals(500, unreachable.statusCode());
        assertTrue(unreachable.body().contains("ConnectException"), unreachable.body());
    }
}
