/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package stubs.odata;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for an OData service (which can't be had here): a small HTTP server on this machine that
 * serves entity sets read-only, each the JSON array in ROOT_DIR/SET.json. GET /V2/SET answers
 * {"d": {"results": [...]}} (OData 2), GET /V4/SET answers {"value": [...]} (OData 4); a $filter of
 * "FIELD eq 'VALUE'" terms joined by "or" (what the entity OData DAO sends) keeps the matching
 * records. Point an entity's OData api at it (http://127.0.0.1:PORT/V4/SET).
 * Start: java stubs.odata.ODataServer PORT ROOT_DIR
 */
public class ODataServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path root;
    private HttpServer server;

    public ODataServer(Path root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        new ODataServer(Path.of(args[1])).start(Integer.parseInt(args[0]));
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Path set = path.length == 3 ? root.resolve(path[2] + ".json") : null;
        if (set == null || !Files.exists(set) || !List.of("V2", "V4").contains(path[1])) {
            answer(exchange, 404, "{\"error\": {\"message\": \"Resource not found\"}}");
            return;
        }
        List<String[]> terms = new ArrayList<>();
        String filter = RegexManager.parseQueryParamsExpression(exchange.getRequestURI().getRawQuery()).get("$filter");
        if (filter != null) {
            for (String term : filter.split(" or ")) {
                String[] parts = term.split(" eq ", 2);
                terms.add(new String[] {parts[0].trim(), parts[1].trim().replaceAll("^'|'$", "").replace("''", "'")});
            }
        }
        ArrayNode records = MAPPER.createArrayNode();
        for (JsonNode record : MAPPER.readTree(set.toFile())) {
            if (terms.isEmpty() || terms.stream().anyMatch(t -> record.path(t[0]).asText().equals(t[1]))) {
                records.add(record);
            }
        }
        JsonNode body = path[1].equals("V2") ? MAPPER.createObjectNode().set("d", MAPPER.createObjectNode().set("results", records))
                : MAPPER.createObjectNode().set("value", records);
        answer(exchange, 200, MAPPER.writeValueAsString(body));
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
