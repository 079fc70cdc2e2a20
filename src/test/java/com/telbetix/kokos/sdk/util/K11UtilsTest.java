package com.telbetix.kokos.sdk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.k11.K11Config;
import com.telbetix.kokos.sdk.model.k11.K11PayloadRequest;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * K11Utils: the LOA38 script of a section, found in the app's libraries (SCP_SET/LOA38_&lt;id&gt;.set),
 * names the artifact that gets the K11 request. The /api/v2/k11Request endpoint (004's K11Handler)
 * is not in the build yet, so a local HTTP server at that artifact takes its place.
 */
class K11UtilsTest {

    @Test
    void theSectionScriptNamesTheArtifactThatGetsTheRequest() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer artifact = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        artifact.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"rows\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        artifact.start();
        try {
            Path lib = Files.createTempDirectory("k11-lib");
            Files.createDirectories(lib.resolve("SCP_SET"));
            Files.writeString(lib.resolve("SCP_SET/LOA38_ORDERS.set"), """
                    id: ORDERS
                    sez:
                      artifact: 127.0.0.1:%d
                      class: com.example.OrdersClient
                      sezConfig:
                        table: ORD
                    """.formatted(artifact.getAddress().getPort()));
            ExecutionContext context = new ExecutionContext();
            SourceLibrary library = new SourceLibrary();
            library.setPath(lib);
            context.getApp().getLibraries().put("lib", library);

            Fun fun = Fun.fromString("F(EXB;K11;RUN) 1(;;ORDERS.V1.C1)");
            assertEquals("ORDERS.V1", K11Utils.getLoad38Code(fun));
            assertEquals("C1", K11Utils.getLoad38ConfigId(fun));

            K11Config config = K11Utils.getK11ConfigFromScript(K11Utils.getLoa38Script("ORDERS", context));
            assertEquals("com.example.OrdersClient", config.getSez().getClassName());
            K11PayloadRequest request = new K11PayloadRequest();
            request.setSectionId("ORDERS");
            request.setConfigId("C1");
            request.setVariables(Map.of("YEAR", "2026"));
            HttpResponse<byte[]> response = K11Utils.sendK11Request(config, request);

            assertEquals(200, response.statusCode());
            assertEquals("/api/v2/k11Request", requests.get(0).substring(0, requests.get(0).indexOf(' ')));
            JsonNode body = new ObjectMapper().readTree(requests.get(0).substring(requests.get(0).indexOf(' ') + 1));
            assertEquals("ORDERS", body.get("sectionId").asText());
            assertEquals("2026", body.get("variables").get("YEAR").asText());

            assertThrows(Exception.class, () -> K11Utils.getLoa38Script("MISSING", context), "loa38 file not found");
        } finally {
            artifact.stop(0);
        }
    }
}
