package com.telbetix.kokos.dispatcher;

import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Runs the dispatcher from its Main, and me-java-example as the micro executor it forwards to, each
 * in a JVM of its own with its own home (both keep one configuration per JVM). The test JVM holds
 * the MongoDB of the users (mongo-java-server) and the sign-in stand-ins. The app DEMO's library
 * maps the test services to the micro executor.
 */
public final class DispatcherTestSupport {

    final Path home;
    public final int port;
    final int mePort;
    final String mongoUri;

    /**
     * Starts MongoDB, the micro executor and the dispatcher, whose dispatcher.yaml gets the admin
     * user ADMIN/secret and the extra YAML given (${port} standing for its port), and whose apps.yaml
     * the apps given, with the library demo; systemProperties are -D options of its JVM.
     */
    public DispatcherTestSupport(String moreDispatcherYaml, String appsYaml, String... systemProperties) throws Exception {
        InetSocketAddress mongo = new MongoServer(new MemoryBackend()).bind();
        mongoUri = "mongodb://127.0.0.1:" + mongo.getPort();

        Path meHome = Files.createTempDirectory("kokos-me");
        mePort = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(meHome, "me-java-example", mePort, "");
        MicroExecutorTestSupport.startChild(meHome, Map.of(), "com.telbetix.kokos.sdk.entrypoint.restapi.Main", mePort);

        home = Files.createTempDirectory("kokos-dispatcher");
        port = MicroExecutorTestSupport.freePort();
        Path lib = Files.createDirectories(home.resolve("lib/demo"));
        Files.writeString(lib.resolve("registry.yaml"), """
                handlers:
                  me-java-example: {url: "http://127.0.0.1:%d"}
                services:
                  names:
                    SDK_TEST_SVC: {handler: me-java-example}
                    DISP_TEST_SVC: {handler: me-java-example}
                    WSREST_04: {handler: me-java-example}
                    JASER_12W: {handler: me-java-example}
                    WE_110_04: {handler: me-java-example}
                """.formatted(mePort));
        Files.createDirectories(home.resolve("etc/kokos/kokos-dispatcher"));
        Files.writeString(home.resolve("etc/kokos/apps.yaml"), """
                libs:
                  demo: {path: "%s"}
                apps:
                %s""".formatted(lib, appsYaml.indent(2)));
        Files.writeString(home.resolve("etc/kokos/kokos-dispatcher/dispatcher.yaml"), """
                server: {port: %d}
                auth:
                  enabled: true
                  defaultUser: {username: ADMIN, password: secret}
                %s""".formatted(port, moreDispatcherYaml.replace("${port}", String.valueOf(port))));
        MicroExecutorTestSupport.startChild(home, Map.of("DEFAULT_MONGODB_URI", mongoUri), "com.telbetix.kokos.dispatcher.Main", port, systemProperties);
    }

    HttpResponse<String> get(String path, String... headers) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).GET(), headers);
    }

    HttpResponse<String> post(String path, String contentType, String body, String... headers) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body)), headers);
    }

    /** A request of the given method with no body, given up after 10 s. */
    HttpResponse<String> request(String method, String path) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).method(method, HttpRequest.BodyPublishers.noBody()).timeout(Duration.ofSeconds(10)));
    }

    /** Logs in through WebupAuthenticationHandler and gives back its access token header. */
    public String login(String user, String password) throws Exception {
        HttpResponse<String> response = post("/api/DEMO/v2/authentication", "application/json",
                "{\"usr\": \"%s\", \"pwd\": \"%s\"}".formatted(user, password));
        return response.headers().firstValue("X-Telbetix-Access-Token").orElseThrow(() -> new AssertionError(response.body()));
    }

    /** POSTs a FUN to /api/DEMO/v2/executeFun, asking for the telbetix JSON form. */
    HttpResponse<String> fun(String fun, String... headers) throws Exception {
        List<String> all = new ArrayList<>(List.of("Accept", "application/telbetix-json"));
        all.addAll(List.of(headers));
        return post("/api/DEMO/v2/executeFun", "application/json", "{\"fun\": \"" + fun + "\"}", all.toArray(new String[0]));
    }

    static String cookie(HttpResponse<?> response, String name) {
        return response.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith(name + "="))
                .findFirst().orElseThrow(() -> new AssertionError("no cookie " + name));
    }

    static String base64Json(String value) {
        return new String(Base64.getDecoder().decode(value));
    }

    private URI uri(String path) {
        return URI.create(path.startsWith("http") ? path : "http://127.0.0.1:" + port + path);
    }

    private static HttpResponse<String> send(HttpRequest.Builder builder, String... headers) throws Exception {
        if (headers.length > 0) {
            builder.headers(headers);
        }
        // A client per call: the dispatcher closes the connection after an error answer, and a pooled
        // connection could be reused while it closes.
        try (HttpClient client = HttpClient.newHttpClient()) {
            return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        }
    }
}
