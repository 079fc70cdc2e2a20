/*
 * One Jardis server is started for the whole class, over a temporary workspace of RPG sources.
 * Each test then speaks LSP-style JSON-RPC to it through its own `JardisClient` connection, which
 * `initialize` opens and runs through the handshake. `request` pairs a reply with its request by
 * id. `notify` expects no reply. `answer` replies to requests that the server itself sends, such
 * as showDocument or applyEdit. The tests share the server, the workspace files and the metadata
 * written on disk, so the order annotations fix the sequence in which they touch them.
 */
package com.telbetix.jardis.endpoint;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.telbetix.jardis.core.JardisConsts;
import com.telbetix.jardis.core.lsp.model.CodeActionLiteralSupport;
import com.telbetix.jardis.core.lsp.model.SignatureHelpParams;
import com.telbetix.jardis.core.lsp.model.WorkspaceEdit;
import com.telbetix.jardis.jariko.endpoint.Jardis;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static com.telbetix.jardis.endpoint.JardisClient.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The language server jobs, then the admin port that stops the server (last, as a stop ends the
 * language workers of the process).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JardisServerTest {
    /**
     * A static folder, created once and shared by every test; `initialize` sends its URI as the
     * only workspace folder.
     */
    @TempDir
    static Path workspace;
    private static Jardis jardis;
    private static Path bad;
    private static Path main;
    /**
     * The counter lives in the instance, and JUnit's default per-method lifecycle gives each test
     * a new instance, so ids restart at t1 in every test; each test also uses its own connection,
     * so ids never clash.
     */
    private int id;

    @BeforeAll
    static void start() throws Exception {
        // The QILEGEN subfolder lets "/copy QILEGEN,CPY1" in MAIN resolve to
        // rpg/QILEGEN/CPY1.rpgle, the target the documentLink test expects.
        Files.createDirectories(workspace.resolve("rpg/QILEGEN"));
        bad = Files.writeString(workspace.resolve("rpg/BAD.rpgle"), "dcl-s NAME char(10);\nNAME = COUNT;\n");
        main = Files.writeString(workspace.resolve("rpg/MAIN.rpgle"), "/copy QILEGEN,CPY1\ndcl-s TOTAL packed(5:0);\n  total = 1;\n");
        Files.writeString(workspace.resolve("rpg/QILEGEN/CPY1.rpgle"), "dsply 'copy';\n");
        // No client ever opens this file; it is diagnosed only once background indexing is
        // switched on in workspaceCommands.
        Files.writeString(workspace.resolve("rpg/UNOPENED.rpgle"), "oops;\n");
        jardis = JardisClient.startJardis();
    }

    private JsonObject request(JardisClient client, String method, String params) throws Exception {
        // The pre-increment makes the first id t1, so the "t0" cancelled in lifecycle names a
        // request that was never sent.
        String requestId = "t" + ++id;
        client.send("{\"jsonrpc\":\"2.0\",\"id\":\"" + requestId + "\",\"method\":\"" + method + "\",\"params\":" + params + "}");
        // The match requires the id and also the absence of a method, so a request from the server
        // that carries the same id is not mistaken for the response.
        return client.await(message -> has("id", requestId).test(message) && !message.has("method"));
    }

    private void notify(JardisClient client, String method, String params) throws Exception {
        client.send("{\"jsonrpc\":\"2.0\",\"method\":\"" + method + "\",\"params\":" + params + "}");
    }

    /**
     * Takes the next request of the server with the method and answers it with the result.
     */
    private JsonObject answer(JardisClient client, String method, String result) throws Exception {
        // The id is echoed back as a string, and the params are returned when present, so callers
        // read what the server asked for.
        JsonObject request = client.await(has("method", method));
        client.send("{\"jsonrpc\":\"2.0\",\"id\":\"" + request.get("id").getAsString() + "\",\"result\":" + result + "}");
        return request.has("params") ? request.get("params").getAsJsonObject() : request;
    }

    private JardisClient initialize() throws Exception {
        // Every call opens a new connection on the language port, so each test starts its own
        // initialized session.
        JardisClient client = new JardisClient(jardis.getJardisServer().getPort());
        // The user "tester" sent here appears again later, in the log written for getSessionInfo.
        JsonObject result = request(client, "initialize", "{\"workspaceFolders\":[{\"uri\":\"" + workspace.toUri() + "\",\"name\":\"ws\"}],"
                + "\"initializationOptions\":{\"user\":\"tester\",\"env\":\"\"}}").get("result").getAsJsonObject();
        // The server must list getAst among its executeCommand capabilities.
        assertTrue(result.get("capabilities").getAsJsonObject().get("executeCommandProvider").toString().contains("getAst"));
        notify(client, "initialized", "{}");
        // After the initialized notification, the server is expected to log a line naming Jariko
        // and then to ask the client to register its file watchers.
        assertTrue(client.await(has("method", "window/logMessage")).toString().contains("Jariko"));
        JsonObject registration = answer(client, "client/registerCapability", "null")
                .get("registrations").getAsJsonArray().get(0).getAsJsonObject();
        // The first registration must be the file watcher, and the next assertion checks the kinds
        // of the first three watchers; `replace` strips the spaces from List.toString, turning
        // "[2, 1, 4]" into "[2,1,4]".
        assertEquals("workspace/didChangeWatchedFiles", registration.get("method").getAsString());
        // the watchers of each extension: Change, Create and Delete, as the protocol's bit flags
        assertEquals("[2,1,4]", java.util.stream.StreamSupport.stream(registration.get("registerOptions").getAsJsonObject()
                .get("watchers").getAsJsonArray().spliterator(), false).limit(3)
                .map(watcher -> watcher.getAsJsonObject().get("kind").toString()).toList().toString().replace(" ", ""));
        return client;
    }

    private void open(JardisClient client, Path file) throws Exception {
        // Gson escapes the whole file, newlines included, into one JSON string literal; each open
        // is sent as version 1.
        notify(client, "textDocument/didOpen", "{\"textDocument\":{\"uri\":\"" + file.toUri() + "\",\"languageId\":\"rpg\",\"version\":1,\"text\":"
                + new com.google.gson.Gson().toJson(Files.readString(file)) + "}}");
    }

    private JsonObject diagnostics(JardisClient client, Path file) throws Exception {
        // Filters on the file's URI as well as on the method, because diagnostics for other files,
        // such as MAIN after a change to CPY1, can arrive in between.
        return client.await(message -> has("method", "textDocument/publishDiagnostics").test(message)
                && has("uri", file.toUri().toString()).test(message.get("params").getAsJsonObject())).get("params").getAsJsonObject();
    }

    private JsonObject command(JardisClient client, String command, String arguments) throws Exception {
        return request(client, "workspace/executeCommand", "{\"command\":\"" + command + "\",\"arguments\":" + arguments + "}");
    }

    @Test
    @Order(1)
    void lifecycle() throws Exception {
        try (JardisClient client = initialize()) {
            // Cancelling an id that was never issued must leave the connection working; the very
            // next request still gets its own reply.
            notify(client, "$/cancelRequest", "{\"id\":\"t0\"}");
            // -32601 is the JSON-RPC code for "method not found", returned here for hover.
            assertEquals(-32601, request(client, "textDocument/hover", "{}").get("error").getAsJsonObject().get("code").getAsInt());
            // a numeric id is answered as the same number
            client.send("{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"textDocument/hover\",\"params\":{}}");
            // `toString` of a JSON number gives 7 without quotes, whereas a string id would give
            // "\"7\"", so this checks that the reply keeps the id's number type.
            assertEquals("7", client.await(has("id", "7")).get("id").toString());
            // a header after Content-Length is read and skipped
            client.send("{\"jsonrpc\":\"2.0\",\"id\":\"typed\",\"method\":\"textDocument/hover\",\"params\":{}}",
                    "Content-Type: application/vscode-jsonrpc; charset=utf-8\r\n");
            assertEquals(-32601, client.await(has("id", "typed")).get("error").getAsJsonObject().get("code").getAsInt());
            // Shutdown with null params must give a result, not an error.
            JsonObject shutdown = request(client, "shutdown", "null");
            assertFalse(shutdown.has("error"));
        }
        // A new connection that offers no workspace folder is refused with -32001, a code in the
        // JSON-RPC range set aside for server-defined errors.
        try (JardisClient client = new JardisClient(jardis.getJardisServer().getPort())) {
            assertEquals(-32001, request(client, "initialize", "{\"workspaceFolders\":[]}").get("error").getAsJsonObject().get("code").getAsInt());
        }
    }

    @Test
    @Order(2)
    void textDocuments() throws Exception {
        try (JardisClient client = initialize()) {
            open(client, bad);
            JsonObject diagnostic = diagnostics(client, bad).get("diagnostics").getAsJsonArray().get(0).getAsJsonObject();
            assertEquals("COUNT is not defined", diagnostic.get("message").getAsString());
            assertEquals(1, diagnostic.get("range").getAsJsonObject().get("start").getAsJsonObject().get("line").getAsInt());

            notify(client, "textDocument/didChange", "{\"textDocument\":{\"uri\":\"" + bad.toUri() + "\"},\"contentChanges\":[{\"range\":"
                    + "{\"start\":{\"line\":0,\"character\":0},\"end\":{\"line\":0,\"character\":0}},\"text\":\"dcl-s COUNT char(5);\\n\"}]}");
            assertEquals(0, diagnostics(client, bad).get("diagnostics").getAsJsonArray().size());

            JsonObject item = request(client, "textDocument/completion", "{\"textDocument\":{\"uri\":\"" + bad.toUri() + "\"},"
                    + "\"position\":{\"line\":2,\"character\":8}}").get("result").getAsJsonObject().get("items").getAsJsonArray().get(0).getAsJsonObject();
            assertEquals("COUNT", item.get("label").getAsString());
            // Resolving sends the item back unchanged, and the server fills its detail with the
            // declaration line inserted above.
            assertEquals("dcl-s COUNT char(5);", request(client, "completionItem/resolve", item.toString())
                    .get("result").getAsJsonObject().get("detail").getAsString());

            JsonObject format = request(client, "textDocument/codeAction", "{\"textDocument\":{\"uri\":\"" + bad.toUri() + "\"},"
                    + "\"range\":{\"start\":{\"line\":1,\"character\":0},\"end\":{\"line\":2,\"character\":0}}}")
                    .get("result").getAsJsonArray().get(0).getAsJsonObject().get("command").getAsJsonObject();
            assertEquals("format", format.get("command").getAsString());
            assertEquals("[\"" + bad.toUri() + "\",\"1\",\"2\"]", format.get("arguments").toString());

            open(client, main);
            // The link comes from the /copy directive; its data keeps the member reference, and
            // resolving it fills in the target path.
            JsonObject link = request(client, "textDocument/documentLink", "{\"textDocument\":{\"uri\":\"" + main.toUri() + "\"}}")
                    .get("result").getAsJsonArray().get(0).getAsJsonObject();
            assertEquals("QILEGEN,CPY1", link.get("data").getAsString());
            assertTrue(request(client, "documentLink/resolve", link.toString()).get("result").getAsJsonObject()
                    .get("target").getAsString().endsWith("rpg/QILEGEN/CPY1.rpgle"));

            // The text sent with didSave replaces the document on the server, so only "NAME = 1;"
            // remains and NAME is undeclared.
            notify(client, "textDocument/didSave", "{\"textDocument\":{\"uri\":\"" + bad.toUri() + "\"},\"text\":\"NAME = 1;\\n\"}");
            assertEquals("NAME is not defined", diagnostics(client, bad).get("diagnostics").getAsJsonArray().get(0).getAsJsonObject()
                    .get("message").getAsString());
            notify(client, "textDocument/didClose", "{\"textDocument\":{\"uri\":\"" + bad.toUri() + "\"}}");
            // After didClose, the server rejects requests on that URI with an "is not open" error.
            assertTrue(request(client, "textDocument/completion", "{\"textDocument\":{\"uri\":\"" + bad.toUri() + "\"},"
                    + "\"position\":{\"line\":0,\"character\":0}}").get("error").toString().contains("is not open"));
        }
    }

    @Test
    @Order(3)
    void workspaceCommands() throws Exception {
        try (JardisClient client = initialize()) {
            open(client, main);
            // Waits for MAIN's first diagnostics, so the commands below run after MAIN has been
            // analysed.
            diagnostics(client, main);
            String uri = "\"" + main.toUri() + "\"";

            // getAst makes two calls back to the client, first to create a work-done progress and
            // then window/showDocument; the test answers both and reads the dump at the URI it is
            // handed.
            command(client, "getAst", "[" + uri + "]");
            answer(client, "window/workDoneProgress/create", "null");
            String ast = answer(client, "window/showDocument", "{\"success\":true}").get("uri").getAsString();
            assertTrue(Files.readString(Path.of(java.net.URI.create(ast))).contains("TOTAL"));

            // getSource replies with its own argument array and also asks the client to show a
            // copy of the source, which must match the file byte for byte.
            assertEquals("[" + uri + "]", command(client, "getSource", "[" + uri + "]").get("result").toString());
            String source = answer(client, "window/showDocument", "{\"success\":true}").get("uri").getAsString();
            assertEquals(Files.readString(main), Files.readString(Path.of(java.net.URI.create(source))));

            command(client, "getMetadata", "[" + uri + "]");
            String metadata = answer(client, "window/showDocument", "{\"success\":true}").get("uri").getAsString();
            assertTrue(Files.readString(Path.of(java.net.URI.create(metadata))).contains("sourceIdToPublishDiagnosticsParams"));

            command(client, "format", "[" + uri + ",\"2\",\"2\"]");
            assertEquals("  total = 1;", answer(client, "workspace/applyEdit", "{\"applied\":true}").get("edit").getAsJsonObject()
                    .get("changes").getAsJsonObject().get(main.toUri().toString()).getAsJsonArray().get(0).getAsJsonObject().get("newText").getAsString());

            command(client, "getSessionInfo", "[" + uri + "]");
            // The filter on "tester" skips the earlier Jariko log line; background indexing is
            // still off at this point.
            assertTrue(client.await(message -> has("method", "window/logMessage").test(message)
                    && message.toString().contains("tester")).toString().contains("Background indexing: false"));
            command(client, "getJardisInfo", "[" + uri + "]");
            assertTrue(client.await(has("method", "window/showMessage")).toString().contains("Jariko stand-in"));

            open(client, workspace.resolve("rpg/QILEGEN/CPY1.rpgle"));
            // Checking the copy member makes the server diagnose MAIN again, the program that
            // includes it through /copy.
            command(client, "checkIncludingPrograms", "[\"" + workspace.resolve("rpg/QILEGEN/CPY1.rpgle").toUri() + "\"]");
            diagnostics(client, main);

            command(client, "startBackgroundIndexing", "[" + uri + "]");
            assertTrue(client.await(has("method", "window/showMessage")).toString().contains("Background indexing enabled"));
            // With indexing on, UNOPENED.rpgle is analysed without ever being opened, and "oops;"
            // is reported.
            assertEquals("Unknown statement: oops", diagnostics(client, workspace.resolve("rpg/UNOPENED.rpgle"))
                    .get("diagnostics").getAsJsonArray().get(0).getAsJsonObject().get("message").getAsString());
            command(client, "stopBackgroundIndexing", "[" + uri + "]");
            assertTrue(client.await(has("method", "window/showMessage")).toString().contains("Background indexing disabled"));
            command(client, "deleteCache", "[" + uri + "]");
            assertTrue(client.await(message -> message.toString().contains("Cache successfully deleted")) != null);
            // Deleting the cache leaves the source on disk as it was.
            assertTrue(Files.readString(main).contains("total"));

            assertTrue(command(client, "compile", "[" + uri + "]").has("error"));
        }
    }

    @Test
    @Order(4)
    void workspaceNotificationsAndReadFile() throws Exception {
        try (JardisClient client = initialize()) {
            // The file is changed on disk without going through the connection, and type 2 in
            // didChangeWatchedFiles marks it as changed, so the server must read it again to
            // report MISSING.
            Files.writeString(bad, "dsply MISSING;\n");
            notify(client, "workspace/didChangeWatchedFiles", "{\"changes\":[{\"uri\":\"" + bad.toUri() + "\",\"type\":2}]}");
            assertEquals("MISSING is not defined", diagnostics(client, bad).get("diagnostics").getAsJsonArray().get(0).getAsJsonObject()
                    .get("message").getAsString());

            Path other = Files.createDirectories(workspace.resolve("other"));
            // An empty change event makes the server ask the client for its folders; the reply
            // makes "other" the folder that getSessionInfo then logs.
            notify(client, "workspace/didChangeWorkspaceFolders", "{\"event\":{\"added\":[],\"removed\":[]}}");
            answer(client, "workspace/workspaceFolders", "[{\"uri\":\"" + other.toUri() + "\",\"name\":\"other\"}]");
            request(client, "workspace/executeCommand", "{\"command\":\"getSessionInfo\",\"arguments\":[\"" + bad.toUri() + "\"]}");
            assertTrue(client.await(has("method", "window/logMessage")).toString().contains(other.toUri().toString()));

            // The result comes back as a JSON array of byte values, so it is compared with Gson's
            // form of the file's UTF-8 bytes; for example, "ds" would give [100,115].
            assertEquals(new com.google.gson.Gson().toJson(Files.readString(bad).getBytes(StandardCharsets.UTF_8)),
                    request(client, "telbetix/readFile", "{\"uri\":\"" + bad.toUri() + "\"}").get("result").toString());
            assertTrue(request(client, "telbetix/readFile", "{\"uri\":\"" + workspace.resolve("none").toUri() + "\"}").has("error"));

            // file operations: the will* requests propose no edit; didCreateFiles is taken, a rename that fails is
            // logged as an error, didDeleteFiles drops the file's metadata
            String files = "{\"files\":[{\"uri\":\"" + bad.toUri() + "\"}]}";
            // A rename whose old and new URIs are the same file.
            String rename = "{\"files\":[{\"oldUri\":\"" + bad.toUri() + "\",\"newUri\":\"" + bad.toUri() + "\"}]}";
            assertFalse(request(client, "workspace/willCreateFiles", files).has("error"));
            assertFalse(request(client, "workspace/willRenameFiles", rename).has("error"));
            assertFalse(request(client, "workspace/willDeleteFiles", files).has("error"));
            notify(client, "workspace/didCreateFiles", files);
            notify(client, "workspace/didRenameFiles", "{\"files\":[{\"oldUri\":\"not a uri\",\"newUri\":\"" + bad.toUri() + "\"}]}");
            // Accepts either an error reply or a logMessage of type 1, the error level; the text
            // must name URISyntaxException, which the space in "not a uri" causes.
            assertTrue(client.await(message -> message.has("error") || has("method", "window/logMessage").test(message)
                    && message.get("params").getAsJsonObject().get("type").getAsInt() == 1).toString().contains("URISyntaxException"));
            // The metadata path is the parent of CONFIG_DIR, then "metadata", then BAD's path
            // without its root plus ".json"; for example, /tmp/w/rpg/BAD.rpgle maps to
            // metadata/tmp/w/rpg/BAD.rpgle.json.
            Path metadata = JardisConsts.CONFIG_DIR.getParent().resolve("metadata").resolve(bad.getRoot().relativize(bad) + ".json");
            assertTrue(Files.exists(metadata));
            notify(client, "workspace/didDeleteFiles", files);
            // A full round trip after the notification, so the check below runs only once the
            // server has answered a later message on this connection.
            request(client, "workspace/willDeleteFiles", files);
            assertFalse(Files.exists(metadata));
        }
    }

    /**
     * A Gson round trip of three model classes that uses no server connection.
     */
    @Test
    @Order(4)
    void codeActionKindsSignatureHelpTriggerKindsAndChangeAnnotationsAreReadAsTheClientSendsThem() {
        Gson gson = new Gson();
        for (Map.Entry<String, Class<?>> message : Map.<String, Class<?>>of(
                "{\"codeActionKind\":{\"valueSet\":[\"quickfix\",\"refactor\"]}}", CodeActionLiteralSupport.class,
                "{\"context\":{\"triggerKind\":2,\"triggerCharacter\":\"(\",\"isRetrigger\":false}}", SignatureHelpParams.class,
                "{\"changeAnnotations\":{\"rename\":{\"label\":\"Rename\",\"needsConfirmation\":false}}}", WorkspaceEdit.class).entrySet()) {
            // Parsing and then serializing must give back the exact text, so the field names,
            // nesting and value types of each model must match the JSON the client sends.
            assertEquals(message.getKey(), gson.toJson(gson.fromJson(message.getKey(), message.getValue())));
        }
    }

    @Test
    @Order(5)
    void adminPortStopsTheServerOnlyWithThePassword() throws Exception {
        int port = jardis.getJardisServer().getPort();
        // A wrong line must not stop the server; after 500 ms the language port must still accept
        // a connection.
        sendAdminLine("not the password");
        Thread.sleep(500);
        new Socket("127.0.0.1", port).close();
        sendAdminLine(JardisClient.PASSWORD);
        // Polls every 100 ms for up to 10 s and returns at the first refused connection; if the
        // port is still open when time runs out, the last attempt below must be refused.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            try {
                new Socket("127.0.0.1", port).close();
                Thread.sleep(100);
            } catch (ConnectException e) {
                return;
            }
        }
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    }

    private void sendAdminLine(String line) throws Exception {
        // The admin port is separate from the language port; each call sends one
        // newline-terminated UTF-8 line and then closes the socket.
        try (Socket admin = new Socket("127.0.0.1", jardis.getJardisServer().getAdminPort())) {
            OutputStream out = admin.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
