package com.telbetix.kokos.sdk.caller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.telbetix.kokos.sdk.entrypoint.restapi.Main;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A FUN whose service the registry gives to another handler goes, through a started
 * me-java-example, to that handler's /api/v2/executeFun; its answer is streamed back.
 */
class MicroExecutorServiceCallerTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final AtomicReference<String> REMOTE_REQUEST = new AtomicReference<>();
    private static int port;
    private static int remotePort;
    private static HttpServer remote;

    @BeforeAll
    static void start() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        remote.createContext("/", exchange -> {
            REMOTE_REQUEST.set(exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"type\":\"TelbetixDataTable\",\"rows\":[{\"cells\":{\"FROM\":{\"value\":\"remote\"}}}]}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        remote.start();
        remotePort = remote.getAddress().getPort();
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    @AfterAll
    static void stop() {
        remote.stop(0);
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
    void theFunIsPostedToTheHandlerOfItsServiceAndItsAnswerStreamedBack() throws Exception {
        JsonNode answer = MAPPER.readTree(run("other", "http://127.0.0.1:" + remotePort).body());
        assertEquals("remote", answer.get("rows").get(0).get("cells").get("FROM").get("value").asText());
        String request = REMOTE_REQUEST.get();
        assertTrue(request.startsWith("/api/v2/executeFun "), request);
        JsonNode forwarded = MAPPER.readTree(request.substring(request.indexOf(' ') + 1));
        assertEquals("REMOTE_SVC", forwarded.get("fun").get("service").asText());
        assertEquals("JOHN", forwarded.get("context").get("user").get("username").asText());
    }

    @Test
    void anUndefinedHandlerGivesAnErrorMessageAndOneThatDoesNotAnswerA500() throws Exception {
        JsonNode message = MAPPER.readTree(run("ghost", "http://127.0.0.1:" + remotePort).body()).get("messages").get(0);
        assertEquals("ERROR", message.get("gravity").asText());
        assertEquals("Handler ghost not defined", message.get("message").asText());

        HttpResponse<String> unreachable = run("other", "http://127.0.0.1:" + MicroExecutorTestSupport.freePort());
        assertEquals(500, unreachable.statusCode());
        assertTrue(unreachable.body().contains("ConnectException"), unreachable.body());
    }
}
