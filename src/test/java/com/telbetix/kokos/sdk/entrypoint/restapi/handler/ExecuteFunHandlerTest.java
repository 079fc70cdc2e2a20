/*
 * Starts the executor once with a FUN timeout of 1500 ms and a library registry.yaml, then drives
 * executeFun over HTTP. It checks that a slow FUN ends in the timeout error, and that an
 * authorization FUN, named by the app registry sent in the request context, decides who may run a
 * service. It also checks that the registries merged at start read back as configured. Each helper
 * posts with the Accept header that selects the reply with messages and rows; run also requires a
 * 200 status, since errors arrive as messages.
 */
package com.telbetix.kokos.sdk.entrypoint.restapi.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.entrypoint.restapi.Main;
import com.telbetix.kokos.sdk.model.Registry;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * executeFun through a started me-java-example: the FUN timeout, the authorization FUN the app
 * registry names, and the registries loaded at start.
 */
class ExecuteFunHandlerTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        // The timeout setting is appended to the written config; the SLOW test expects this same
        // number in its message.
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "  funExecutionTimeout: 1500\n");
        MicroExecutorTestSupport.writeAppLibrary(home, "registry.yaml", """
                handlers:
                  other: {url: "${OTHER_ME_URL:=http://127.0.0.1:9}", default: true}
                services:
                  names:
                    REMOTE_SVC: {handler: other, authorization: SDK_TEST_025}
                  aliases:
                    HELLO: SDK_TEST_SVC
                """);
        MicroExecutorTestSupport.startMongo();
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    /**
     * Posts one FUN with input WORLD for the given user and returns the parsed reply; any error
     * must arrive inside a 200 reply.
     */
    private static JsonNode run(String service, String function, String user) throws Exception {
        HttpResponse<String> response = MicroExecutorTestSupport.post(port, "/api/v2/executeFun",
                MicroExecutorTestSupport.executeFunPayload("EXB", service, function, "WORLD", user),
                "Accept", "application/telbetix-json");
        assertEquals(200, response.statusCode());
        return MAPPER.readTree(response.body());
    }

    @Test
    void aFunPastItsTimeoutEndsWithTheTimeoutError() throws Exception {
        // SLOW runs past 1500 ms, so the reply carries an ERROR that names the configured timeout.
        JsonNode message = run("SDK_TEST_025", "SLOW", "JOHN").get("messages").get(0);
        assertEquals("ERROR", message.get("gravity").asText());
        assertTrue(message.get("message").asText().contains("Timeout of 1500 ms expired"), message.toString());
    }

    /** A v2 call whose app registry (as a dispatcher sends it) names SDK_TEST_025 the authorization of SDK_TEST_SVC. */
    private static JsonNode runGuarded(String user) throws Exception {
        return runGuarded("SDK_TEST_SVC", user);
    }

    /**
     * The service name is formatted into the payload so that callers can give a short name or a
     * class name; the authorizations entry stays keyed by the short name.
     */
    private static JsonNode runGuarded(String service, String user) throws Exception {
        String payload = """
                {"fun": {"component": "EXB", "service": "%s", "function": "GREET", "obj1": {"t": "", "p": "", "k": "WORLD"}},
                 "context": {"user": {"sessionId": "s-1", "username": "%s", "app": "standard"}, "locale": "en",
                             "app": {"registry": {"authorizations": {"SDK_TEST_SVC": "SDK_TEST_025"}}}}}
                """.formatted(service, user);
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/v2/executeFun", payload,
                "Accept", "application/telbetix-json").body());
    }

    @Test
    void theAuthorizationFunLetsJohnRunTheServiceAndRefusesMary() throws Exception {
        // JOHN passes the check, so the service runs and its GREETING cell holds the greeting for
        // WORLD.
        assertEquals("Hello WORLD from JOHN", runGuarded("JOHN").get("rows").get(0).get("cells").get("GREETING").get("value").asText());

        // MARY is refused before the service runs, and the message names both the user and the
        // service.
        JsonNode refused = runGuarded("MARY");
        assertEquals("ERROR", refused.get("messages").get(0).get("gravity").asText());
        assertEquals("MARY may not run SDK_TEST_SVC", refused.get("messages").get(0).get("message").asText());
        // path returns a missing node when rows is absent, and isEmpty holds for that just as for
        // an empty array.
        assertTrue(refused.path("rows").isEmpty());
    }

    @Test
    void theAuthorizationFunAlsoGuardsTheServiceNamedByItsClass() throws Exception {
        // The fully qualified class name still reaches the entry keyed by SDK_TEST_SVC, and the
        // message uses the short name.
        JsonNode refused = runGuarded("com.telbetix.kokos.service.SDK_TEST_SVC", "MARY");
        assertEquals("ERROR", refused.get("messages").get(0).get("gravity").asText());
        assertEquals("MARY may not run SDK_TEST_SVC", refused.get("messages").get(0).get("message").asText());
        assertTrue(refused.path("rows").isEmpty());
    }

    @Test
    void appsYamlAndTheRegistriesOfTheSdkAndOfEachLibraryAreLoadedAtStart() {
        // default: true on handler other makes it the default handler, and the REMOTE_SVC entry
        // splits into a handler route and an authorization FUN.
        Registry registry = MicroExecutorBaseConfiguration.getInstance().getApps().get("standard").getRegistry();
        assertEquals("http://127.0.0.1:9", registry.getHandlers().get("other"));
        assertEquals("other", registry.getDefaultHandler());
        assertEquals("other", registry.getServices().get("REMOTE_SVC"));
        assertEquals("SDK_TEST_025", registry.getAuthorizations().get("REMOTE_SVC"));
        assertEquals("SDK_TEST_SVC", registry.getAliases().get("HELLO"));
    }
}
