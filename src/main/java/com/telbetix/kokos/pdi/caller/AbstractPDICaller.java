package com.telbetix.kokos.pdi.caller;

import com.telbetix.kokos.sdk.variable.EnvironmentVariables;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Calls an ETL engine's server over HTTP: runs a job, reads a job's status, lists the jobs. The
 * server's address is PDI_URL, its user and password PDI_USER and PDI_PASSWORD (environment
 * variables, or system properties of those names).
 */
public abstract class AbstractPDICaller {

    public enum PdiType {
        PENTAHO, HOP
    }

    /**
     * One client is shared by every caller; HttpClient is thread-safe and reuses connections.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    public abstract PDICallerResponse runJob(String job, Map<String, String> parameters) throws IOException;

    /** The job's status, or null when the engine doesn't answer it (e.g. an unknown id). */
    public abstract PDIJobStatus getRunningJobInfo(String job, String jobId) throws IOException;

    /** The engine's jobs, of the given names only (all when null), the running ones only if asked. */
    public abstract List<PDIJobStatus> getJobList(List<String> jobNames, boolean onlyActive) throws IOException;

    public static String getServerUrl() {
        // PDI_URL should end without "/", because every path appended to it starts with one.
        return EnvironmentVariables.value.getOrDefault("PDI_URL", "http://localhost:8080");
    }

    protected static HttpResponse<String> get(String path, Map<String, String> query) throws IOException {
        // Keys and values are UTF-8 form-encoded, so a space becomes "+"; an empty map still
        // leaves a trailing "?".
        String queryString = query.entrySet().stream()
                .map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
                .collect(Collectors.joining("&"));
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(getServerUrl() + path + "?" + queryString)).GET();
        String user = EnvironmentVariables.value.get("PDI_USER");
        // Basic auth is sent only when PDI_USER is set. A missing password becomes empty, e.g.
        // user "u" sends "u:".
        if (user != null) {
            String password = EnvironmentVariables.value.getOrDefault("PDI_PASSWORD", "");
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        try {
            return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up the thread can still
            // see it.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    protected static String encode(String value) {
        // A null value is encoded as an empty string.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /** Keeps the jobs of the given names (all when null) and, if asked, those still running. */
    protected static List<PDIJobStatus> filter(List<PDIJobStatus> jobs, List<String> jobNames, boolean onlyActive) {
        // Names are compared case-sensitively, but the status ignores case.
        return jobs.stream()
                .filter(job -> jobNames == null || jobNames.contains(job.getJobName()))
                .filter(job -> !onlyActive || "Running".equalsIgnoreCase(job.getStatusDesc()))
                .toList();
    }
}
