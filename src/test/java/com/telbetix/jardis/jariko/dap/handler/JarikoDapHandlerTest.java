/*
 * Drives the debug adapter end to end over TCP with Debug Adapter Protocol messages. A shared
 * temporary workspace holds a small RPG program, a program that fails at run time, a file in a
 * copy folder and a jar holding a library program; one server is started for the whole class. Each
 * test opens its own client, goes through initialize, launch or attach, breakpoints and
 * configurationDone, then steps, inspects and continues. The helpers send one request and wait for
 * the response whose request_seq matches, leaving events in the client's inbox for later awaits.
 */
package com.telbetix.jardis.jariko.dap.handler;

import com.google.gson.JsonObject;
import com.telbetix.jardis.core.JardisConsts;
import com.telbetix.jardis.endpoint.JardisClient;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.endpoint.Jardis;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telbetix.jardis.endpoint.JardisClient.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JarikoDapHandlerTest {
    private static final String HELLO = """
            **free
            dcl-s NAME char(10) inz('world');
            dcl-s COUNT packed(5:0) inz(1);
            COUNT = COUNT + 1;
            *IN01 = *ON;
            dsply 'hello ' + NAME;
            COUNT = COUNT + 10;
            return;
            """;
    /**
     * Static, so every test in the class shares the one folder filled in start.
     */
    @TempDir
    static Path workspace;
    private static Jardis jardis;
    private static Path hello;
    /**
     * JUnit makes a new instance for each test method by default, so sequence numbers restart at 1
     * in every test, matching its new client.
     */
    private int seq;

    @BeforeAll
    static void start() throws Exception {
        // Launching the file placed in this folder is refused as a copy, as
        // copyCannotBeLaunchedAndUnknownCommandFails checks.
        Files.createDirectories(workspace.resolve("rpg/QILEGEN"));
        hello = Files.writeString(workspace.resolve("rpg/HELLO.rpgle"), HELLO);
        Files.writeString(workspace.resolve("rpg/BROKEN.rpgle"), "dcl-s COUNT packed(5:0);\nCOUNT = 'text';\n");
        Files.writeString(workspace.resolve("rpg/QILEGEN/CPY1.rpgle"), "dsply 'copy';\n");
        Path library = workspace.resolve("std.jar");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(library))) {
            jar.putNextEntry(new JarEntry("libraries/std/rpg/STDPGM.rpgle"));
            jar.write("dsply 'std';\n".getBytes(StandardCharsets.UTF_8));
        }
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // The server is started while the jar is on the context class loader, and a later test
        // launches /std/STDPGM.rpgle from it; the previous loader is put back even if the start
        // fails.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{library.toUri().toURL()}, classLoader));
        try {
            jardis = JardisClient.startJardis();
        } finally {
            Thread.currentThread().setContextClassLoader(classLoader);
        }
    }

    private JsonObject request(JardisClient client, String command, String arguments) throws Exception {
        int id = ++seq;
        client.send("{\"seq\":" + id + ",\"type\":\"request\",\"command\":\"" + command + "\",\"arguments\":" + arguments + "}");
        // Events that arrive meanwhile stay in the inbox, since only the response with this
        // request's id is taken.
        return client.await(message -> has("type", "response").test(message) && message.get("request_seq").getAsInt() == id);
    }

    private JsonObject start(JardisClient client, String command, String program) throws Exception {
        // The adapter must report configurationDone support and send the initialized event before
        // launch or attach is sent.
        assertTrue(request(client, "initialize", "{\"clientID\":\"test\"}").get("body").getAsJsonObject()
                .get("supportsConfigurationDoneRequest").getAsBoolean());
        client.await(has("event", "initialized"));
        // Backslashes become forward slashes so the path needs no escaping inside the hand-built
        // JSON; the workspace goes as a file URI.
        return request(client, command, "{\"name\":\"test\",\"jobId\":\"\",\"program\":\"" + program.replace("\\", "/")
                + "\",\"workspaceFolders\":\"" + workspace.toUri() + "\"}");
    }

    private String setBreakpoint(JardisClient client, int line) throws Exception {
        JsonObject response = request(client, "setBreakpoints", "{\"source\":{\"path\":\"" + hello.toString().replace("\\", "/")
                + "\"},\"breakpoints\":[{\"line\":2},{\"line\":" + line + "}]}");
        return response.get("body").getAsJsonObject().get("breakpoints").toString();
    }

    private JsonObject variable(JardisClient client, int frameId, String name) throws Exception {
        // Only the first scope is read, and the variable is matched by exact name.
        int reference = request(client, "scopes", "{\"frameId\":" + frameId + "}").get("body").getAsJsonObject()
                .get("scopes").getAsJsonArray().get(0).getAsJsonObject().get("variablesReference").getAsInt();
        for (var variable : request(client, "variables", "{\"variablesReference\":" + reference + "}").get("body").getAsJsonObject()
                .get("variables").getAsJsonArray()) {
            if (variable.getAsJsonObject().get("name").getAsString().equals(name)) {
                return variable.getAsJsonObject();
            }
        }
        throw new AssertionError(name + " not found");
    }

    private JsonObject topFrame(JardisClient client) throws Exception {
        // The first frame is the innermost one of the single thread, id 1.
        return request(client, "stackTrace", "{\"threadId\":1}").get("body").getAsJsonObject().get("stackFrames")
                .getAsJsonArray().get(0).getAsJsonObject();
    }

    private String evaluate(JardisClient client, int frameId, String expression) throws Exception {
        return request(client, "evaluate", "{\"frameId\":" + frameId + ",\"expression\":\"" + expression + "\"}")
                .get("body").getAsJsonObject().get("result").getAsString();
    }

    @Test
    void launchedProgramStopsAtItsBreakpointAndIsSteppedThrough() throws Exception {
        try (JardisClient client = new JardisClient(jardis.getJardisServer().getPort())) {
            assertTrue(start(client, "launch", hello.toString()).get("success").getAsBoolean());
            String breakpoints = setBreakpoint(client, 4);
            // Gson escapes backslashes in strings, so the expected text doubles them for paths
            // that contain any.
            assertEquals("[{\"verified\":false,\"source\":{\"path\":\"" + hello.toString().replace("\\", "\\\\") + "\"},\"line\":2},"
                    + "{\"verified\":true,\"source\":{\"path\":\"" + hello.toString().replace("\\", "\\\\") + "\"},\"line\":4}]", breakpoints);
            assertTrue(request(client, "configurationDone", "{}").get("success").getAsBoolean());
            assertEquals("breakpoint", client.await(has("event", "stopped")).get("body").getAsJsonObject().get("reason").getAsString());

            assertEquals(1, request(client, "threads", "{}").get("body").getAsJsonObject().get("threads").getAsJsonArray().size());
            JsonObject frame = topFrame(client);
            assertEquals("HELLO", frame.get("name").getAsString());
            assertEquals(4, frame.get("line").getAsInt());
            assertEquals(hello.toString(), frame.get("source").getAsJsonObject().get("path").getAsString());
            int frameId = frame.get("id").getAsInt();
            assertEquals("world", variable(client, frameId, "NAME").get("value").getAsString());
            assertEquals("1", variable(client, frameId, "COUNT").get("value").getAsString());

            // The frame id serves as the variables reference here; setting COUNT to 5 is echoed
            // back, while "five" is rejected for the packed field.
            assertEquals("5", request(client, "setVariable", "{\"variablesReference\":" + frameId + ",\"name\":\"COUNT\",\"value\":\"5\"}")
                    .get("body").getAsJsonObject().get("value").getAsString());
            assertFalse(request(client, "setVariable", "{\"variablesReference\":" + frameId + ",\"name\":\"COUNT\",\"value\":\"five\"}")
                    .get("success").getAsBoolean());

            request(client, "next", "{\"threadId\":1}");
            assertEquals("step", client.await(has("event", "stopped")).get("body").getAsJsonObject().get("reason").getAsString());
            assertEquals(5, topFrame(client).get("line").getAsInt());
            assertEquals("6", evaluate(client, frameId, "count"));
            assertEquals("0", evaluate(client, frameId, "*IN01"));

            request(client, "stepIn", "{\"threadId\":1}");
            assertEquals("entry", client.await(has("event", "stopped")).get("body").getAsJsonObject().get("reason").getAsString());
            assertEquals(6, topFrame(client).get("line").getAsInt());
            assertEquals("1", evaluate(client, frameId, "IN01"));
            assertTrue(evaluate(client, frameId, "get src").contains("dsply 'hello ' + NAME;"));

            request(client, "continue", "{\"threadId\":1}");
            assertEquals("hello world\r\n", client.await(message -> has("event", "output").test(message)
                    && has("category", "console").test(message.get("body").getAsJsonObject())).get("body").getAsJsonObject().get("output").getAsString());
            client.await(message -> has("event", "output").test(message)
                    && has("output", "Program executed successfully").test(message.get("body").getAsJsonObject()));
            client.await(has("event", "terminated"));
            assertTrue(request(client, "disconnect", "{}").get("success").getAsBoolean());
        }
    }

    @Test
    void anEmptyBreakpointListClearsTheBreakpointsOfItsSource() throws Exception {
        try (JardisClient client = new JardisClient(jardis.getJardisServer().getPort())) {
            start(client, "launch", hello.toString());
            setBreakpoint(client, 4);
            request(client, "setBreakpoints", "{\"source\":{\"path\":\"" + hello.toString().replace("\\", "/") + "\"},\"breakpoints\":[]}");
            request(client, "configurationDone", "{}");
            // Accepting either event lets a breakpoint that was wrongly kept fail the equals at
            // once instead of timing the await out.
            assertEquals("terminated", client.await(message -> has("event", "stopped").test(message)
                    || has("event", "terminated").test(message)).get("event").getAsString());
            request(client, "disconnect", "{}");
        }
    }

    @Test
    void runtimeErrorIsReportedOnTheErrorOutputAndEndsTheSession() throws Exception {
        try (JardisClient client = new JardisClient(jardis.getJardisServer().getPort())) {
            start(client, "launch", workspace.resolve("rpg/BROKEN.rpgle").toString());
            request(client, "configurationDone", "{}");
            JsonObject error = client.await(message -> has("event", "output").test(message)
                    && has("category", "stderr").test(message.get("body").getAsJsonObject())).get("body").getAsJsonObject();
            assertEquals("Cannot assign 'text' to the numeric variable COUNT", error.get("output").getAsString());
            assertEquals(2, error.get("line").getAsInt());
            client.await(has("event", "terminated"));
        }
    }

    @Test
    void sourceOfALibraryProgramIsReadThroughItsSourceReference() throws Exception {
        try (JardisClient client = new JardisClient(jardis.getJardisServer().getPort())) {
            start(client, "launch", "/std/STDPGM.rpgle");
            request(client, "setBreakpoints", "{\"source\":{\"path\":\"/std/STDPGM.rpgle\"},\"breakpoints\":[{\"line\":1}]}");
            request(client, "configurationDone", "{}");
            client.await(has("event", "stopped"));
            JsonObject source = topFrame(client).get("source").getAsJsonObject();
            // The frame's source object is sent back unchanged in the source request, which
            // answers with the program text read from the jar.
            assertEquals("dsply 'std';\n", request(client, "source", "{\"source\":" + source + "}").get("body").getAsJsonObject()
                    .get("content").getAsString());
            request(client, "continue", "{\"threadId\":1}");
            client.await(has("event", "terminated"));
        }
    }

    @Test
    void copyCannotBeLaunchedAndUnknownCommandFails() throws Exception {
        try (JardisClient client = new JardisClient(jardis.getJardisServer().getPort())) {
            start(client, "launch", workspace.resolve("rpg/QILEGEN/CPY1.rpgle").toString());
            assertEquals("A copy cannot be run", client.await(has("event", "output")).get("body").getAsJsonObject().get("output").getAsString());
            // An unsupported command gets a response with success false rather than no answer.
            assertFalse(request(client, "restart", "{}").get("success").getAsBoolean());
        }
    }

    @Test
    void programRunByTheHostIsDebuggedByTheAttachedSession() throws Exception {
        try (JardisClient client = new JardisClient(jardis.getJardisServer().getPort())) {
            // Attaching passes an empty program path; the program is run later by the server
            // itself.
            assertTrue(start(client, "attach", "").get("success").getAsBoolean());
            setBreakpoint(client, 7);
            request(client, "configurationDone", "{}");
            // Runs HELLO on another thread as the host would, so this thread can await the stop it
            // produces.
            CompletableFuture<Void> run = CompletableFuture.runAsync(() -> jardis.debuggable("HELLO",
                    JarikoUtils.createDefaultContextSupplier(null, JardisConsts.PATH_BY_LANGUAGE_ID)));
            assertEquals("breakpoint", client.await(has("event", "stopped")).get("body").getAsJsonObject().get("reason").getAsString());
            JsonObject frame = topFrame(client);
            assertEquals(7, frame.get("line").getAsInt());
            assertEquals("2", variable(client, frame.get("id").getAsInt(), "COUNT").get("value").getAsString());
            request(client, "continue", "{\"threadId\":1}");
            // Waits up to 10 seconds for the program run by the host to finish after continue.
            run.get(10, TimeUnit.SECONDS);
            request(client, "disconnect", "{}");
        }
    }
}
