package com.telbetix.kokos.mcp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telbetix.kokos.mcp.server.json.SafeJacksonMcpJsonMapperSupplier;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.ServerParameters;
import io.modelcontextprotocol.client.transport.StdioClientTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * StandaloneMain run as its own process and driven over stdio by an MCP client of the MCP SDK. Its
 * LegacyDataProvider posts to DATAPROVIDERURL: here a local HTTP server in place of the dispatcher
 * (/api/&lt;app&gt;/v2/fun and /graphql), which records each request and answers as a gateway would.
 */
class StandaloneMainTest {

    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static HttpServer gateway;
    private static Path home;

    @BeforeAll
    static void start() throws Exception {
        gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            REQUESTS.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
            String answer = exchange.getRequestURI().getPath().endsWith("/graphql")
                    ? "{\"data\":{\"tasks\":[{\"id\":1,\"title\":\"Write the report\"}]}}"
                    : "{\"type\":\"TelbetixFeedback\",\"messages\":[{\"gravity\":\"INFO\",\"message\":\"Saved\"}]}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        gateway.start();

        home = Files.createTempDirectory("kokos-home");
        Path tools = Files.createDirectories(home.resolve("etc/kokos/libs/tasks/MCP_TOOLS")).resolve("tools.yaml");
        Files.writeString(tools, """
                TASKS:
                  tasks:
                    name: tasks
                    description: Lists the tasks
                    schema: '{"type": "object", "properties": {}}'
                    query:
                      graphql: '{ tasks { id title } }'
                    response:
                      format: 'Task: %s'
                  save_task:
                    name: save_task
                    description: Saves a task
                    schema: '{"type": "object", "properties": {"title": {"type": "string"}}}'
                    fun: F(FBK;TASKS;SAVE) INPUT(title(${title}) ${?note:note(${note})})
                """);
    }

    @AfterAll
    static void stop() {
        gateway.stop(0);
    }

    @Test
    void mcpClientListsAndCallsToolsOverStdioThroughTheDataProvider() {
        ServerParameters server = ServerParameters.builder(JAVA)
                .args("-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), StandaloneMain.class.getName())
                .env(Map.of("ACCESSTOKEN", "tok-1", "APPLICATION", "standard",
                        "DATAPROVIDERURL", "http://127.0.0.1:" + gateway.getAddress().getPort()))
                .build();
        try (McpSyncClient client = McpClient.sync(new StdioClientTransport(server, new SafeJacksonMcpJsonMapperSupplier().get()))
                .requestTimeout(Duration.ofSeconds(60)).build()) {
            assertEquals("kokos_mcp_server_standalone", client.initialize().serverInfo().name());
            assertEquals(List.of("list_tools", "tasks", "save_task"),
                    client.listTools().tools().stream().map(McpSchema.Tool::name).toList());

            McpSchema.CallToolResult tasks = client.callTool(new McpSchema.CallToolRequest("tasks", Map.of()));
            assertEquals("Task: {\"id\":1,\"title\":\"Write the report\"}", ((McpSchema.TextContent) tasks.content().get(0)).text());
            assertEquals("/api/standard/v2/graphql Bearer tok-1 {\"query\":\"{ tasks { id title } }\"}", REQUESTS.get(0));

            McpSchema.CallToolResult saved = client.callTool(new McpSchema.CallToolRequest("save_task", Map.of("title", "Report")));
            assertFalse(saved.isError());
            assertEquals("Saved", ((McpSchema.TextContent) saved.content().get(0)).text());
            assertEquals("/api/standard/v2/fun Bearer tok-1 {\"fun\":\"F(FBK;TASKS;SAVE) INPUT(title(Report))\"}", REQUESTS.get(1));
        }
    }

    @Test
    void withoutAnAccessTokenItExitsWithStatusOne() throws Exception {
        ProcessBuilder builder = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"), StandaloneMain.class.getName());
        builder.environment().remove("ACCESSTOKEN");
        builder.environment().put("APPLICATION", "standard");
        Process process = builder.redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, process.waitFor());
        assertTrue(output.contains("ACCESSTOKEN environment variable is required"));
    }
}
