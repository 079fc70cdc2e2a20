/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package stubs.discogs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * STAND-IN for the Discogs web API (which can't be had here): a small HTTP server on this machine
 * over one catalogue, the JSON array of release records in FILE. GET /database/search answers
 * {"results": [...]} with each record's summary fields (id, title, year, ...; not "tracklist"),
 * GET /releases/ID the whole record; both need the token the server was started with (?token=),
 * else 401. Point a @WebService/@SecondaryService endpoint at http://127.0.0.1:PORT.
 * Start: java stubs.discogs.DiscogsServer PORT FILE TOKEN
 */
public class DiscogsServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path catalogue;
    private final String token;
    private HttpServer server;

    public DiscogsServer(Path catalogue, String token) {
        this.catalogue = catalogue;
        this.token = token;
    }

    public static void main(String[] args) throws IOException {
        new DiscogsServer(Path.of(args[1]), args[2]).start(Integer.parseInt(args[0]));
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
        if (!token.equals(RegexManager.parseQueryParamsExpression(exchange.getRequestURI().getRawQuery()).get("token"))) {
            answer(exchange, 401, "{\"message\": \"You must authenticate to access this resource.\"}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        JsonNode releases = MAPPER.readTree(catalogue.toFile());
        // Search returns every record whatever the query parameters, and without the pagination
        // object. The Discogs API filters results by the query and pages them.
        if (path.equals("/database/search")) {
            var results = MAPPER.createArrayNode();
            releases.forEach(release -> results.add(((ObjectNode) release.deepCopy()).without("tracklist")));
            answer(exchange, 200, MAPPER.writeValueAsString(MAPPER.createObjectNode().set("results", results)));
            return;
        }
        for (JsonNode release : releases) {
            if (path.equals("/releases/" + release.path("id").asText())) {
                answer(exchange, 200, MAPPER.writeValueAsString(release));
                return;
            }
        }
        answer(exchange, 404, "{\"message\": \"Release not found.\"}");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
