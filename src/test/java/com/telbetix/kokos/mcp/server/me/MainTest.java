/*
 * Starts the MCP server micro executor with a test library whose MCP_TOOLS/tools.yaml adds a greet
 * tool under capability GREET. apps.yaml attaches the library to a non-public app, and start signs
 * a JWT for a user of that app. The tests reach the server three ways: the MCP SDK sync client
 * over streamable HTTP, raw JSON-RPC posts built by rpc with extra headers, and executeFun posts
 * to services KS_197_04A and KS_LOA40. The port and the token are set once in start and used by
 * every test.
 */
package com.telbetix.kokos.mcp.server.me;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * me-java-mcp-server started through its Main: an MCP client of the MCP SDK over /api/v2/mcp, the
 * tools of the classpath tools.yaml merged with the library's MCP_TOOLS/tools.yaml, the header
 * filters, and the services KS_197_04A and KS_LOA40 through /api/v2/executeFun.
 */
class MainTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Accepts both JSON and event-stream answers; rpc puts this header first on every raw MCP
     * request.
     */
    private static final String ACCEPT = "application/json, text/event-stream";
    private static int port;
    private static String jwt;

    @BeforeAll
    static void start() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, "me-java-mcp-server", port, "");
        // createDirectories returns the MCP_TOOLS folder, and getParent gives libs/test, the
        // library root.
        Path lib = Files.createDirectories(home.resolve("etc/kokos/libs/test/MCP_TOOLS")).getParent();
        // The top key GREET is the capability the header filter matches, and ${name} in the FUN is
        // filled from the tool argument, e.g. name WORLD makes the greeting contain WORLD.
        Files.writeString(lib.resolve("MCP_TOOLS/tools.yaml"), """
                GREET:
                  greet:
                    name: greet
                    description: Greets someone
                    schema: '{"type": "object", "properties": {"name": {"type": "string"}}}'
                    fun: F(EXB;SDK_TEST_SVC;GREET) 1(;;${name})
                """);
        // Registers the folder as library test of app standard, with public false, so calls
        // without credentials fail, as the anonymous call below shows.
        Files.writeString(home.resolve("etc/kokos/apps.yaml"), """
                libs:
                  test:
                    path: %s
                apps:
                  standard:
                    libs: [test]
                    authentication:
                      public: false
                """.formatted(lib));
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
        // Carries the USERNAME and APP claims that the greeting and the executeFun answers echo as
        // the calling user.
        jwt = JWT.create().withClaim("USERNAME", "JOHN").withClaim("APP", "standard").sign(Algorithm.HMAC256("test"));
    }

    @Test
    void mcpClientInitializesListsAndCallsToolsOverHttp() {
        // customizeRequest adds the bearer token to every request the transport sends.
        HttpClientStreamableHttpTransport transport = HttpClientStreamableHttpTransport.builder("http://127.0.0.1:" + port)
                .endpoint("/api/v2/mcp")
                .customizeRequest(request -> request.header("Authorization", "Bearer " + jwt))
                .build();
        try (McpSyncClient client = McpClient.sync(transport).build()) {
            assertEquals("telbetix_mcp_server", client.initialize().serverInfo().name());
            // list_tools, from the classpath tools.yaml, is listed before greet, which comes from
            // the library file.
            assertEquals(List.of("list_tools", "greet"), client.listTools().tools().stream().map(McpSchema.Tool::name).toList());

            McpSchema.CallToolResult greeting = client.callTool(new McpSchema.CallToolRequest("greet", Map.of("name", "WORLD")));
            assertFalse(greeting.isError());
            // The greeting names the user of the JWT claim, so the tool runs as the token's user.
            assertEquals("{\"Greeting\":\"Hello WORLD from JOHN\"}", text(greeting, 0));

            McpSchema.CallToolResult tools = client.callTool(new McpSchema.CallToolRequest("list_tools", Map.of()));
            // list_tools answers two content items, and the second holds the tool definitions, FUN
            // strings included.
            assertEquals(2, tools.content().size());
            assertTrue(text(tools, 1).contains("\"FUN\":\"F(EXB;SDK_TEST_SVC;GREET) 1(;;${name})\""));
        }
    }

    @Test
    void toolsListIsFilteredByTheCapabilityAndToolHeaders() throws Exception {
        // The capability header is a comma list whose spaces are trimmed; an unknown name selects
        // nothing, so only NO_SUCH yields an empty list.
        assertEquals(List.of("greet"), listedTools("X-Telbetix-Mcp-Capabilities", "GREET, NO_SUCH"));
        // The tools header selects by tool name rather than by capability.
        assertEquals(List.of("list_tools"), listedTools("X-Telbetix-Mcp-Tools", "list_tools"));
        assertEquals(List.of(), listedTools("X-Telbetix-Mcp-Capabilities", "NO_SUCH"));
    }

    @Test
    void toolCallRunsAsTheV3HeaderUserAndFailsWithoutCredentials() throws Exception {
        // No Authorization header is sent; the Base64 JSON in X-Data-Auth alone names the user,
        // and the greeting comes back for that user.
        String auth = Base64.getEncoder().encodeToString(
                "{\"username\":\"ANNA\",\"app\":\"standard\",\"sessionId\":\"s-2\"}".getBytes(StandardCharsets.UTF_8));
        JsonNode result = rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/call\",\"params\":{\"name\":\"greet\",\"arguments\":{\"name\":\"WORLD\"}}}",
                "X-Data-Auth", auth).get("result");
        assertEquals("{\"Greeting\":\"Hello WORLD from ANNA\"}", result.get("content").get(0).get("text").asText());

        // Without credentials the answer is a tool result flagged isError, not a JSON-RPC error.
        JsonNode anonymous = rpc("{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/call\",\"params\":{\"name\":\"greet\",\"arguments\":{\"name\":\"WORLD\"}}}")
                .get("result");
        assertTrue(anonymous.get("isError").asBoolean());
        assertTrue(anonymous.get("content").get(0).get("text").asText().contains("Authorization token not found"));
    }

    @Test
    void corsPreflightIsAnsweredForTheCallingOrigin() throws Exception {
        // An OPTIONS preflight from a foreign origin asking to POST to the MCP endpoint.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest
                        .newBuilder(URI.create("http://127.0.0.1:" + port + "/api/v2/mcp"))
                        .method("OPTIONS", HttpRequest.BodyPublishers.noBody())
                        .header("Origin", "http://app.example").header("Access-Control-Request-Method", "POST").build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(204, response.statusCode());
        // The calling origin is echoed, the custom MCP headers are allowed, and no
        // allow-credentials header is sent.
        assertEquals("http://app.example", response.headers().firstValue("Access-Control-Allow-Origin").orElseThrow());
        assertTrue(response.headers().firstValue("Access-Control-Allow-Headers").orElseThrow().contains("X-Telbetix-Mcp-Tools"));
        assertTrue(response.headers().firstValue("Access-Control-Allow-Credentials").isEmpty());
    }

    @Test
    void ks197ListsShowsRunsAndReloadsTheTools() throws Exception {
        // Row 1 of the tool list is greet; its DIESIS_FUN runs the tool through EXE.TOO with its
        // id in P and a name(#) INPUT.
        JsonNode all = executeFun("EXB", "KS_197_04A", "ALL.TOO", null, null);
        assertEquals("greet", all.get("rows").get(1).get("cells").get("ID").get("value").asText());
        assertEquals("F(TRE;KS_197_04A;EXE.TOO) P(id(greet)) INPUT(name(#))",
                all.get("rows").get(1).get("cells").get("DIESIS_FUN").get("value").asText());

        JsonNode detail = executeFun("SCH", "KS_197_04A", "GET.TOO", "id(greet)", null);
        // The detail has one outer section whose fourth subsection shows the tool's FUN.
        JsonNode sections = detail.get("sections").get(0).get("sections");
        assertEquals("Name", sections.get(0).get("components").get(0).get("title").asText());
        assertEquals("F(EXB;SDK_TEST_SVC;GREET) 1(;;${name})",
                sections.get(3).get("components").get(0).get("data").get("children").get(0).get("value").asText());

        // EXE.TOO runs greet with INPUT name(WORLD) as the user of the FUN context.
        JsonNode run = executeFun("TRE", "KS_197_04A", "EXE.TOO", "id(greet)", "name(WORLD)");
        assertEquals("{\"Greeting\":\"Hello WORLD from JOHN\"}", run.get("children").get(0).get("value").asText());

        JsonNode reload = executeFun("FBK", "KS_197_04A", "RLD.TOO", null, null);
        assertTrue(reload.get("messages").get(0).get("message").asText().startsWith("Tools reloaded successfully"));

        // An unknown id is answered with a message rather than a detail.
        JsonNode unknown = executeFun("SCH", "KS_197_04A", "GET.TOO", "id(nope)", null);
        assertEquals("Tool not found: nope", unknown.get("messages").get(0).get("message").asText());
    }

    @Test
    void loa40RunsTheTransactionAndAnswersOneMessage() throws Exception {
        // KS_LOA40 runs the FUN given in fun(...) and folds the outcome into one message naming
        // the processed object.
        JsonNode ok = executeFun("FBK", "KS_LOA40", "", null, "fun(F(EXB;LOA40_SI;UPD) 1(;;ORD1))").get("messages").get(0);
        assertEquals("INFO", ok.get("gravity").asText());
        assertEquals("Operation completed successfully. Processed object: ORD1", ok.get("message").asText());

        // With an empty object the failure comes back as one ERROR message whose reasons are
        // joined by a newline.
        JsonNode failed = executeFun("FBK", "KS_LOA40", "", null, "fun(F(EXB;LOA40_SI;UPD) 1(;;))").get("messages").get(0);
        assertEquals("ERROR", failed.get("gravity").asText());
        assertEquals("Invalid code\nMissing data", failed.get("message").asText());

        assertEquals("Missing required INPUT parameter: fun(...)",
                executeFun("FBK", "KS_LOA40", "", null, null).get("messages").get(0).get("message").asText());
    }

    private static String text(McpSchema.CallToolResult result, int index) {
        // Casts to TextContent, so an item of any other content type throws ClassCastException.
        return ((McpSchema.TextContent) result.content().get(index)).text();
    }

    private static List<String> listedTools(String header, String value) throws Exception {
        // Sends tools/list with the bearer token plus one filter header, and keeps tool names in
        // the order answered.
        JsonNode tools = rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}",
                "Authorization", "Bearer " + jwt, header, value).get("result").get("tools");
        return StreamSupport.stream(tools.spliterator(), false).map(tool -> tool.get("name").asText()).toList();
    }

    /** A JSON-RPC request to the MCP endpoint, with headers in name, value pairs. */
    private static JsonNode rpc(String body, String... headers) throws Exception {
        // The Accept pair goes first, then the caller's name, value pairs, all flattened into the
        // varargs that post takes.
        String[] all = Stream.concat(Stream.of("Accept", ACCEPT), Arrays.stream(headers))
                .toArray(String[]::new);
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/v2/mcp", body, all).body());
    }

    private static JsonNode executeFun(String component, String service, String function, String p, String input) throws Exception {
        // Copied into a HashMap because Map.of cannot be changed; P and INPUT are added only when
        // given, so null arguments leave those keys out of the JSON.
        Map<String, Object> fun = new HashMap<>(Map.of("component", component, "service", service, "function", function));
        if (p != null) fun.put("P", p);
        if (input != null) fun.put("INPUT", input);
        // The context names only the user and the locale, with no app libraries.
        String payload = MAPPER.writeValueAsString(Map.of("fun", fun, "context",
                Map.of("user", Map.of("sessionId", "s-1", "username", "JOHN", "app", "standard"), "locale", "en")));
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/v2/executeFun", payload,
                "Accept", "application/telbetix-json").body());
    }
}
