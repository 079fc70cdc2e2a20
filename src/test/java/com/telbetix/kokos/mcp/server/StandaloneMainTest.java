/*
 * Starts a dispatcher in this JVM with one application, DEMO, and writes an MCP_TOOLS tools.yaml
 * into a temporary user home. It then runs StandaloneMain as a child JVM on the same classpath.
 * One test drives the child through an MCP stdio client: initialize, list the tools, then call a
 * GraphQL tool and a FUN tool and check the text each returns. The other starts the child without
 * ACCESSTOKEN and checks that it exits with status 1 and prints the reason. The dispatcher and
 * home are static and are set once in start, before any test.
 */
package com.telbetix.kokos.mcp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.kokos.dispatcher.DispatcherTestSupport;
import com.telbetix.kokos.mcp.server.json.SafeJacksonMcpJsonMapperSupplier;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.ServerParameters;
import io.modelcontextprotocol.client.transport.StdioClientTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * StandaloneMain run as its own process and driven over stdio by an MCP client of the MCP SDK. Its
 * LegacyDataProvider posts to DATAPROVIDERURL: the dispatcher, started from its Main, which runs the
 * tools' FUNs and GraphQL queries on the micro executor's test services.
 */
class StandaloneMainTest {

    /**
     * The java launcher of the JVM running the tests, so the child process runs on the same Java.
     */
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    private static DispatcherTestSupport dispatcher;
    private static Path home;

    @BeforeAll
    static void start() throws Exception {
        dispatcher = new DispatcherTestSupport("", "DEMO:\n  libs: [demo]\n");
        // The child gets this directory as user.home, so it finds tools.yaml under
        // etc/kokos/libs/tasks/MCP_TOOLS.
        home = Files.createTempDirectory("kokos-home");
        Path tools = Files.createDirectories(home.resolve("etc/kokos/libs/tasks/MCP_TOOLS")).resolve("tools.yaml");
        // echo runs a GraphQL query and fills %s in its format, while greet runs a FUN with
        // ${name} taken from the call's arguments and fills ${GREETING} from the answer.
        Files.writeString(tools, """
                TASKS:
                  echo:
                    name: echo
                    description: Echoes the query
                    schema: '{"type": "object", "properties": {}}'
                    query:
                      graphql: '{ echo { query } }'
                    response:
                      format: 'Echo: %s'
                  greet:
                    name: greet
                    description: Greets someone
                    schema: '{"type": "object", "properties": {"name": {"type": "string"}}}'
                    fun: F(EXB;SDK_TEST_SVC;GREET) 1(;;${name})
                    response:
                      format: '${GREETING}'
                """);
    }

    @Test
    void mcpClientListsAndCallsToolsOverStdioThroughTheDispatcher() throws Exception {
        // The child gets its token from a dispatcher login as ADMIN, its application from
        // APPLICATION, and its data provider from DATAPROVIDERURL, which points at the
        // dispatcher's port.
        ServerParameters server = ServerParameters.builder(JAVA)
                .args("-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), StandaloneMain.class.getName())
                .env(Map.of("ACCESSTOKEN", dispatcher.login("ADMIN", "secret"), "APPLICATION", "DEMO",
                        "DATAPROVIDERURL", "http://127.0.0.1:" + dispatcher.port))
                .build();
        // The 60-second timeout leaves time for the child JVM to start before initialize answers.
        try (McpSyncClient client = McpClient.sync(new StdioClientTransport(server, new SafeJacksonMcpJsonMapperSupplier().get()))
                .requestTimeout(Duration.ofSeconds(60)).build()) {
            assertEquals("kokos_mcp_server_standalone", client.initialize().serverInfo().name());
            // list_tools comes first, and then the two tools in the order tools.yaml declares
            // them.
            assertEquals(List.of("list_tools", "echo", "greet"),
                    client.listTools().tools().stream().map(McpSchema.Tool::name).toList());

            McpSchema.CallToolResult echo = client.callTool(new McpSchema.CallToolRequest("echo", Map.of()));
            // The echo service answers with the body it was sent, so %s becomes the JSON {"query":
            // ...} carrying the tool's own GraphQL text.
            assertEquals("Echo: {\"query\":\"{ echo { query } }\"}", ((McpSchema.TextContent) echo.content().get(0)).text());

            McpSchema.CallToolResult greeting = client.callTool(new McpSchema.CallToolRequest("greet", Map.of("name", "MCP")));
            assertFalse(greeting.isError());
            // The greeting joins the name argument "MCP" with the user who logged in, ADMIN.
            assertEquals("Hello MCP from ADMIN", ((McpSchema.TextContent) greeting.content().get(0)).text());
        }
    }

    @Test
    void withoutAnAccessTokenItExitsWithStatusOne() throws Exception {
        ProcessBuilder builder = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"), StandaloneMain.class.getName());
        // Removed so the test holds even when the environment that runs the build defines
        // ACCESSTOKEN.
        builder.environment().remove("ACCESSTOKEN");
        builder.environment().put("APPLICATION", "standard");
        // stderr is merged into stdout, so the message is found on either stream, and all the
        // output is read before waitFor so the child can't block on a full pipe.
        Process process = builder.redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, process.waitFor());
        assertTrue(output.contains("ACCESSTOKEN environment variable is required"));
    }
}
