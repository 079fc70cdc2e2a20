/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the GitHub Actions API (GitHub can't be reached here), with the calls of
 * GitHubTestRunner: a workflow dispatch (a bearer token required) starts a run of the branch, which
 * is in progress for runMillis and then completed with the conclusion given at start; the runs of a
 * branch (newest first) and a run can be read, and a run's logs redirect to a download URL.
 * Run by hand: java standin.GitHubActions &lt;port&gt; [runMillis] [conclusion], then
 * GITHUB_API_BASE=http://127.0.0.1:&lt;port&gt;/repos/&lt;owner&gt;/&lt;repo&gt;.
 */
public class GitHubActions {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern DISPATCH = Pattern.compile("/repos/([^/]+/[^/]+)/actions/workflows/([^/]+)/dispatches");
    private static final Pattern RUNS = Pattern.compile("/repos/([^/]+/[^/]+)/actions/runs");
    private static final Pattern RUN = Pattern.compile("/repos/([^/]+/[^/]+)/actions/runs/(\\d+)(/logs)?");

    private record Run(long id, String repository, String workflow, String branch, JsonNode inputs, Instant created) {
    }

    private final HttpServer server;
    private final long runMillis;
    private final String conclusion;
    private final List<Run> runs = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong(1000);

    public GitHubActions(int port, long runMillis, String conclusion) throws IOException {
        this.runMillis = runMillis;
        this.conclusion = conclusion;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/repos/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        GitHubActions actions = new GitHubActions(Integer.parseInt(args[0]), args.length > 1 ? Long.parseLong(args[1]) : 5000,
                args.length > 2 ? args[2] : "success");
        System.out.println("GitHub Actions stand-in on http://127.0.0.1:" + actions.server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Requests without a non-blank bearer token get 401 here; GitHub also accepts the token
        // scheme and lets anonymous callers read public repositories.
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            send(exchange, 401, Map.of("message", "Requires authentication"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Matcher m;
        if ((m = DISPATCH.matcher(path)).matches() && exchange.getRequestMethod().equals("POST")) {
            JsonNode body = MAPPER.readTree(exchange.getRequestBody());
            if (!body.hasNonNull("ref")) {
                send(exchange, 422, Map.of("message", "Invalid request: ref is required"));
                return;
            }
            synchronized (runs) {
                runs.add(new Run(ids.incrementAndGet(), m.group(1), m.group(2), body.get("ref").asText(), body.get("inputs"), Instant.now()));
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else if ((m = RUNS.matcher(path)).matches()) {
            Map<String, String> query = RegexManager.parseQueryParamsExpression(exchange.getRequestURI().getRawQuery());
            String repository = m.group(1);
            List<Object> found = new ArrayList<>();
            synchronized (runs) {
                runs.stream().filter(run -> run.repository().equals(repository))
                        .filter(run -> !query.containsKey("branch") || run.branch().equals(query.get("branch")))
                        .filter(run -> !query.containsKey("event") || query.get("event").equals("workflow_dispatch"))
                        .sorted((a, b) -> Long.compare(b.id(), a.id()))
                        .limit(Long.parseLong(query.getOrDefault("per_page", "30")))
                        .forEach(run -> found.add(json(exchange, run)));
            }
            // total_count is the size of this page, after the per_page limit; GitHub counts all
            // matching runs and caps per_page at 100.
            send(exchange, 200, Map.of("total_count", found.size(), "workflow_runs", found));
        } else if ((m = RUN.matcher(path)).matches()) {
            long id = Long.parseLong(m.group(2));
            Run run;
            synchronized (runs) {
                run = runs.stream().filter(r -> r.id() == id).findFirst().orElse(null);
            }
            if (run == null) {
                send(exchange, 404, Map.of("message", "Not Found"));
            } else if (m.group(3) != null) {
                // Nothing here serves the .zip target, so following the redirect ends in 404;
                // GitHub's leads to the log archive.
                exchange.getResponseHeaders().add("Location", base(exchange) + path + ".zip");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            } else {
                send(exchange, 200, json(exchange, run));
            }
        } else {
            send(exchange, 404, Map.of("message", "Not Found"));
        }
    }

    private Map<String, Object> json(HttpExchange exchange, Run run) {
        boolean completed = Instant.now().isAfter(run.created().plusMillis(runMillis));
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", run.id());
        json.put("path", ".github/workflows/" + run.workflow());
        json.put("head_branch", run.branch());
        json.put("event", "workflow_dispatch");
        // Runs start in in_progress and all end with the one conclusion given at start; GitHub
        // also reports queued and concludes each run by its outcome.
        json.put("status", completed ? "completed" : "in_progress");
        json.put("conclusion", completed ? conclusion : null);
        // GitHub gives the github.com web page here, not an address on the API host.
        json.put("html_url", base(exchange) + "/" + run.repository() + "/actions/runs/" + run.id());
        json.put("created_at", run.created().toString());
        json.put("inputs", run.inputs());
        return json;
    }

    private static String base(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
