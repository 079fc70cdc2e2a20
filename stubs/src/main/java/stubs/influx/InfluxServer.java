/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package stubs.influx;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for InfluxDB 1.x (no registry serves one in Java): a small HTTP server on this machine
 * that keeps points in memory, per database. It serves what B£SQLD01 (Bua3SQLD01) sends, and a way
 * to store points: GET /health and /ping; POST /write?db=DB with line protocol
 * (measurement[,tag=v...] field=v[,field=v...] [timestamp in ns]; a database is made by its first
 * write); GET or POST /query with db and q: SELECT *|field[,field...] FROM measurement
 * [WHERE key = 'text'|number [AND ...]] [LIMIT n], answered in InfluxDB's JSON (results, series
 * with name, columns and values, time first as RFC3339).
 * Start: java stubs.influx.InfluxServer PORT
 */
public class InfluxServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern SELECT = Pattern.compile(
            "(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+\"?(\\w+)\"?(?:\\s+WHERE\\s+(.+?))?(?:\\s+LIMIT\\s+(\\d+))?\\s*;?\\s*");
    private static final Pattern CONDITION = Pattern.compile("\\s*\"?(\\w+)\"?\\s*=\\s*(?:'((?:[^']|\\\\')*)'|(-?[\\d.]+))\\s*");
    private static final Pattern SPACES_OUTSIDE_QUOTES = Pattern.compile(" (?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
    private static final Pattern COMMAS_OUTSIDE_QUOTES = Pattern.compile(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");

    private record Point(String measurement, Map<String, String> tags, Map<String, Object> fields, long time) {
        Object get(String key) {
            return tags.containsKey(key) ? tags.get(key) : fields.get(key);
        }
    }

    private final Map<String, List<Point>> databases = new ConcurrentHashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        new InfluxServer().start(Integer.parseInt(args[0]));
    }

    public InfluxServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> params = RegexManager.parseQueryParamsExpression(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (ex.getRequestURI().getPath()) {
                case "/ping" -> answer(ex, 204, null);
                case "/health" -> answer(ex, 200, Map.of("name", "influxdb", "status", "pass"));
                case "/write" -> write(ex, params.get("db"), body);
                case "/query" -> {
                    if ("application/x-www-form-urlencoded".equals(ex.getRequestHeaders().getFirst("Content-Type"))) {
                        params.putAll(RegexManager.parseQueryParamsExpression(body));
                    }
                    query(ex, params.get("db"), params.getOrDefault("q", ""));
                }
                default -> answer(ex, 404, Map.of("error", "not found"));
            }
        }
    }

    private void write(HttpExchange ex, String db, String body) throws IOException {
        if (db == null || db.isBlank()) {
            answer(ex, 400, Map.of("error", "database is required"));
            return;
        }
        List<Point> points = new ArrayList<>();
        for (String line : body.split("\n")) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            try {
                points.add(point(line.trim()));
            } catch (RuntimeException e) {
                answer(ex, 400, Map.of("error", "unable to parse '" + line + "': " + e.getMessage()));
                return;
            }
        }
        // A database is created here on its first write. InfluxDB 1.x answers 404 "database not
        // found" for a database that was never made with CREATE DATABASE.
        databases.computeIfAbsent(db, name -> new ArrayList<>());
        synchronized (databases.get(db)) {
            // Points are only appended. InfluxDB keeps one point per measurement, tag set and
            // timestamp and merges a later write into it, while here both copies are kept and both
            // are returned.
            databases.get(db).addAll(points);
        }
        answer(ex, 204, null);
    }

    private static Point point(String line) {
        String[] parts = SPACES_OUTSIDE_QUOTES.split(line);
        if (parts.length < 2) {
            throw new IllegalArgumentException("missing fields");
        }
        // Backslash escapes in measurement, tag keys and tag values are not undone here, unlike
        // InfluxDB. An escaped comma, space or equals sign splits the line wrongly.
        String[] key = parts[0].split(",");
        Map<String, String> tags = new HashMap<>();
        for (int i = 1; i < key.length; i++) {
            String[] tag = key[i].split("=", 2);
            tags.put(tag[0], tag[1]);
        }
        Map<String, Object> fields = new HashMap<>();
        for (String field : COMMAS_OUTSIDE_QUOTES.split(parts[1])) {
            String[] pair = field.split("=", 2);
            fields.put(pair[0], value(pair[1]));
        }
        // The precision parameter is ignored, so the timestamp is always read as nanoseconds.
        // InfluxDB honours precision=s, ms, u or n.
        long time = parts.length > 2 ? Long.parseLong(parts[2]) : Instant.now().toEpochMilli() * 1_000_000;
        return new Point(key[0], tags, fields, time);
    }

    private static Object value(String text) {
        if (text.startsWith("\"") && text.endsWith("\"") && text.length() >= 2) {
            return text.substring(1, text.length() - 1).replace("\\\"", "\"");
        }
        if (text.matches("-?\\d+i")) {
            return Long.parseLong(text.substring(0, text.length() - 1));
        }
        return switch (text) {
            case "t", "T", "true", "True", "TRUE" -> true;
            case "f", "F", "false", "False", "FALSE" -> false;
            default -> Double.parseDouble(text);
        };
    }

    private void query(HttpExchange ex, String db, String q) throws IOException {
        Matcher select = SELECT.matcher(q);
        if (!select.matches()) {
            answer(ex, 400, Map.of("error", "error parsing query: " + q));
            return;
        }
        Map<String, Object> conditions = new LinkedHashMap<>();
        if (select.group(3) != null) {
            for (String condition : select.group(3).split("(?i)\\s+AND\\s+")) {
                Matcher m = CONDITION.matcher(condition);
                if (!m.matches()) {
                    answer(ex, 400, Map.of("error", "error parsing query: " + condition));
                    return;
                }
                conditions.put(m.group(1), m.group(2) != null ? m.group(2).replace("\\'", "'") : Double.valueOf(m.group(3)));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("statement_id", 0);
        List<Point> stored = databases.get(db);
        if (stored == null) {
            result.put("error", "database not found: " + db);
            answer(ex, 200, Map.of("results", List.of(result)));
            return;
        }
        List<Point> points;
        synchronized (stored) {
            points = stored.stream().filter(p -> p.measurement().equals(select.group(2)))
                    .filter(p -> conditions.entrySet().stream().allMatch(c -> matches(p.get(c.getKey()), c.getValue())))
                    .sorted(Comparator.comparingLong(Point::time))
                    .limit(select.group(4) == null ? Long.MAX_VALUE : Long.parseLong(select.group(4)))
                    .toList();
        }
        if (!points.isEmpty()) {
            List<String> columns = new ArrayList<>(List.of("time"));
            if (select.group(1).trim().equals("*")) {
                TreeSet<String> keys = new TreeSet<>();
                points.forEach(p -> {
                    keys.addAll(p.tags().keySet());
                    keys.addAll(p.fields().keySet());
                });
                columns.addAll(keys);
            } else {
                for (String column : select.group(1).split(",")) {
                    columns.add(column.trim().replace("\"", ""));
                }
            }
            List<List<Object>> values = new ArrayList<>();
            for (Point p : points) {
                List<Object> row = new ArrayList<>();
                row.add(Instant.ofEpochSecond(0, p.time()).toString());
                columns.subList(1, columns.size()).forEach(column -> row.add(p.get(column)));
                values.add(row);
            }
            result.put("series", List.of(Map.of("name", select.group(2), "columns", columns, "values", values)));
        }
        answer(ex, 200, Map.of("results", List.of(result)));
    }

    private static boolean matches(Object actual, Object expected) {
        if (actual instanceof Number number && expected instanceof Double wanted) {
            return number.doubleValue() == wanted;
        }
        return Objects.equals(actual, expected);
    }

    private static void answer(HttpExchange ex, int status, Object body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
