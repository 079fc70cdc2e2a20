/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package stubs.pdi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * STAND-IN for the ETL engine's server (Pentaho's /kettle pages, Apache Hop's /hop pages), which
 * runs programs and can't be had here. It keeps every job it is asked to run, with its parameters:
 * a job is "Running" for runMillis after its start, then "Finished"; status and list pages report
 * them, an unknown id answers 404. Pentaho pages answer XML, Hop pages JSON.
 * Start: java stubs.pdi.PdiServer PORT [RUN_MILLIS]; point PDI_URL at http://127.0.0.1:PORT.
 */
public class PdiServer {

    public record Job(String id, String name, Map<String, String> parameters, Instant start) {
    }

    private final long runMillis;
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private HttpServer server;

    public PdiServer(long runMillis) {
        this.runMillis = runMillis;
    }

    public static void main(String[] args) throws Exception {
        new PdiServer(args.length > 1 ? Long.parseLong(args[1]) : 5000).start(Integer.parseInt(args[0]));
    }

    public PdiServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Job job(String id) {
        return jobs.get(id);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> query = RegexManager.parseQueryParamsExpression(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            boolean hop = path.startsWith("/hop/");
            switch (path.replaceFirst("^/(hop|kettle)/", "").replaceAll("/$", "")) {
                case "executeJob", "runWorkflow" -> run(ex, hop, query);
                case "jobStatus", "workflowStatus" -> {
                    Job job = jobs.get(query.get("id"));
                    if (job == null || !job.name().equals(query.get("name"))) {
                        send(ex, 404, hop ? "{\"result\":\"ERROR\",\"message\":\"unknown job\"}"
                                : "<webresult><result>ERROR</result><message>unknown job</message></webresult>");
                    } else {
                        send(ex, 200, hop ? hopStatus(job) : pentahoStatus(job));
                    }
                }
                case "status" -> send(ex, 200, hop
                        ? "{\"statusDescription\":\"Online\",\"workflowStatusList\":["
                                + jobs.values().stream().map(this::hopStatus).collect(Collectors.joining(",")) + "]}"
                        : "<serverstatus><statusdesc>Online</statusdesc><jobstatuslist>"
                                + jobs.values().stream().map(this::pentahoStatus).collect(Collectors.joining()) + "</jobstatuslist></serverstatus>");
                default -> send(ex, 404, "not found");
            }
        }
    }

    private void run(HttpExchange ex, boolean hop, Map<String, String> query) throws IOException {
        String name = query.remove(hop ? "workflow" : "job");
        if (name == null || name.isEmpty()) {
            send(ex, 400, hop ? "{\"result\":\"ERROR\",\"message\":\"no workflow named\"}"
                    : "<webresult><result>ERROR</result><message>no job named</message></webresult>");
            return;
        }
        query.remove("level");
        Job job = new Job(UUID.randomUUID().toString(), name, query, Instant.now());
        jobs.put(job.id(), job);
        send(ex, 200, hop ? "{\"result\":\"OK\",\"message\":\"Workflow started\",\"id\":\"" + job.id() + "\"}"
                : "<webresult><result>OK</result><message>Job started</message><id>" + job.id() + "</id></webresult>");
    }

    private String status(Job job) {
        return Instant.now().isBefore(job.start().plusMillis(runMillis)) ? "Running" : "Finished";
    }

    private String hopStatus(Job job) {
        return "{\"workflowName\":\"" + job.name() + "\",\"id\":\"" + job.id() + "\",\"statusDescription\":\"" + status(job)
                + "\",\"logDate\":\"" + job.start() + "\"}";
    }

    private String pentahoStatus(Job job) {
        return "<jobstatus><jobname>" + job.name() + "</jobname><id>" + job.id() + "</id><status_desc>" + status(job)
                + "</status_desc><log_date>" + job.start() + "</log_date></jobstatus>";
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
