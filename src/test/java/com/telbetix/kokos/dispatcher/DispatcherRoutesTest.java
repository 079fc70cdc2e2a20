package com.telbetix.kokos.dispatcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The dispatcher's other routes, started from its Main: action aliases, GraphQL and dynamic assets
 * (FUNs run on the micro executor), the reverse proxies (to an upstream that echoes what reached
 * it), the app configuration, JSON FUNs and the app pages.
 */
class DispatcherRoutesTest {

    private static DispatcherTestSupport dispatcher;
    private static String token;

    @BeforeAll
    static void start() throws Exception {
        HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", exchange -> {
            byte[] body = ("upstream " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        upstream.start();
        String remote = "127.0.0.1:" + upstream.getAddress().getPort();
        dispatcher = new DispatcherTestSupport("damRemote: \"%s\"\nfileserviceRemote: \"%s\"\nmcpServerRemote: \"http://%s\"\n".formatted(remote, remote, remote), """
                DEMO:
                  libs: [demo]
                  authentication: {public: false, envKey: true}
                  otherConfigs: {THEME: dark}
                """);
        writeActions("actions: [{alias: greet, fun: \"F(EXB;SDK_TEST_SVC;GREET) 1(;;[name])\", async: false}]");
        token = dispatcher.login("ADMIN", "secret");
    }

    private static void writeActions(String yaml) throws Exception {
        Path dir = Files.createDirectories(dispatcher.home.resolve("etc/kokos/kokos-dispatcher/actions/DEMO"));
        Files.writeString(dir.resolve("action-config.yaml"), yaml);
    }

    @Test
    void anActionAliasRunsItsFunWithTheBodysParametersAndTheListReloads() throws Exception {
        HttpResponse<String> action = dispatcher.post("/api/DEMO/v2/action/greet", "application/json", "{\"parameters\": {\"name\": \"ACTION\"}}", "Authorization", token);
        assertTrue(action.body().contains("Hello ACTION from ADMIN"), action.body());
        assertEquals(400, dispatcher.post("/api/DEMO/v2/action/nothing", "application/json", "{}", "Authorization", token).statusCode());
        assertEquals(401, dispatcher.post("/api/DEMO/v2/action/greet", "application/json", "{}").statusCode());
        assertTrue(dispatcher.get("/api/DEMO/v2/actions", "Authorization", token).body().contains("\"alias\":\"greet\""));
        writeActions("actions: [{alias: hello, fun: \"F(EXB;SDK_TEST_SVC;GREET)\", async: false}]");
        assertEquals(200, dispatcher.post("/api/DEMO/v2/actions/reload", "application/json", "{}", "Authorization", token).statusCode());
        assertTrue(dispatcher.get("/api/DEMO/v2/actions", "Authorization", token).body().contains("\"alias\":\"hello\""));
    }

    @Test
    void graphQlQueriesAndTheSchemaGoThroughTheirFun() throws Exception {
        assertTrue(dispatcher.post("/api/DEMO/v2/graphql", "application/json", "{\"query\": \"{ users { name } }\"}", "Authorization", token)
                .body().contains("{ users { name } }"));
        assertTrue(dispatcher.post("/api/DEMO/v2/graphql/schema", "application/json", "{}", "Authorization", token).body().contains("created"));
    }

    @Test
    void aDynamicAssetRedirectsToItsStaticPathWhichTheProxyServes() throws Exception {
        HttpResponse<String> asset = dispatcher.get("/api/DEMO/v2/resources/dynamic?t=img&k=abc", "Authorization", token);
        assertEquals(301, asset.statusCode());
        String location = asset.headers().firstValue("Location").orElseThrow();
        assertTrue(location.endsWith("/api/DEMO/v2/resources/static/img/ABC%201.png"), location);
        assertEquals(404, dispatcher.get("/api/DEMO/v2/resources/dynamic?t=doc", "Authorization", token).statusCode());
        assertEquals("upstream /api/DEMO/v2/resources/static/img/ABC%201.png", dispatcher.get(location).body());
    }

    @Test
    void theProxiesForwardToTheirRemotesAndTheAuthenticatedOnesNeedAToken() throws Exception {
        assertEquals("upstream /api/DEMO/v2/resources/public/logo.svg?v=2", dispatcher.get("/api/DEMO/v2/resources/public/logo.svg?v=2").body());
        assertEquals("upstream /api/DEMO/v2/ufr/download/a.txt", dispatcher.get("/api/DEMO/v2/ufr/download/a.txt", "Authorization", token).body());
        assertEquals(401, dispatcher.get("/api/DEMO/v2/mcp").statusCode());
        assertEquals("upstream /api/v2/mcp", dispatcher.get("/api/DEMO/v2/mcp", "Authorization", token).body());
    }

    @Test
    void theAppConfigurationJsonFunsAndAppPagesAnswer() throws Exception {
        String config = dispatcher.get("/api/DEMO/v2/authentication").body();
        assertTrue(config.contains("\"ENV_KEY\"") && config.contains("\"value\":\"1\"") && config.contains("\"THEME\""), config);
        HttpResponse<String> jfun = dispatcher.post("/api/DEMO/v2/executeJFun", "application/json",
                "{\"fun\": {\"component\": \"EXB\", \"service\": \"SDK_TEST_SVC\", \"function\": \"GREET\", \"obj1\": {\"t\": \"\", \"p\": \"\", \"k\": \"JSON\"}}}",
                "Authorization", token);
        assertTrue(jfun.body().contains("Hello JSON from ADMIN"), jfun.body());
        String error = dispatcher.get("/app/DEMO/authentication/oauth2/authorize/error?error=%3Cb%3Ebad").body();
        assertTrue(error.contains("&lt;b&gt;bad"), error);
        assertEquals(404, dispatcher.get("/app/DEMO/authentication/none").statusCode());
    }

    @Test
    void anAppIdThatBeginsTheRouteNameStillFindsThePage() throws Exception {
        assertEquals(200, dispatcher.get("/app/auth/authentication/oauth2/login").statusCode());
    }

    @Test
    void aBinaryFileUnderAnAppRouteIsServedByteForByte() throws Exception {
        byte[] png = DispatcherRoutesTest.class.getResourceAsStream("/app_routes/authentication/logo.png").readAllBytes();
        try (HttpClient client = HttpClient.newHttpClient()) {
            assertArrayEquals(png, client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + dispatcher.port + "/app/DEMO/authentication/logo.png")).build(),
                    HttpResponse.BodyHandlers.ofByteArray()).body());
        }
    }

    @Test
    void theAuthenticationRoutesAnswerAnotherMethodWith405() throws Exception {
        for (String path : List.of("/api/DEMO/v2/authentication", "/api/DEMO/v2/authentication/deferred/validate",
                "/api/DEMO/v2/authentication/oauth2/authorize")) {
            assertEquals(405, dispatcher.request("PUT", path).statusCode(), path);
        }
    }
}
