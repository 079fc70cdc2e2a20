package com.telbetix.kokos.testrunner;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Utility class for triggering and monitoring GitHub Actions test workflows
 * through direct GitHub API calls.
 */
public class GitHubTestRunner {
    
    // The API of the repository; GITHUB_API_BASE points it elsewhere (another host or repository).
    private static final String GITHUB_API_BASE = System.getenv().getOrDefault("GITHUB_API_BASE",
        "https://api.github.com/repos/example-org/example-repo");
    private static final String WORKFLOW_FILE = "unit-test.yml";
    private static final String GITHUB_TOKEN = System.getenv("GITHUB_TOKEN");
    private static final Gson GSON = new Gson();
    
    /**
     * Trigger tests on a specific branch with optional test filter.
     *
     * @param branch Branch to test
     * @param mvnTest Optional test filter (e.g., "ClassName", "*Pattern*")
     * @param updateSnapshots Whether to update SNAPSHOT dependencies
     * @return Trigger details including the workflow run ID for monitoring
     * @throws Exception if the workflow fails to trigger
     */
    public static TestTriggerResponse triggerTests(String branch, String mvnTest, boolean updateSnapshots) throws Exception {
        // Fails fast before any HTTP call when the token is absent, since every request below
        // sends it as a bearer token.
        if (GITHUB_TOKEN == null || GITHUB_TOKEN.isEmpty()) {
            throw new IllegalStateException("GITHUB_TOKEN environment variable is not set");
        }
        
        String url = String.format("%s/actions/workflows/%s/dispatches", GITHUB_API_BASE, WORKFLOW_FILE);
        
        JsonObject body = new JsonObject();
        body.addProperty("ref", branch);
        
        // Add inputs object only when we have test filter or update_snapshots
        if ((mvnTest != null && !mvnTest.isEmpty()) || updateSnapshots) {
            JsonObject inputs = new JsonObject();
            if (mvnTest != null && !mvnTest.isEmpty()) {
                inputs.addProperty("mvn_test", mvnTest);
            }
            if (updateSnapshots) {
                inputs.addProperty("update_snapshots", true);
            }
            body.add("inputs", inputs);
        }
        
        long previousRunId = latestRunId(branch);
        
        // Each call opens and closes its own client, so no connection state is shared between
        // calls.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost request = new HttpPost(url);
            request.setHeader("Authorization", "Bearer " + GITHUB_TOKEN);
            request.setHeader("Accept", "application/vnd.github.v3+json");
            request.setHeader("Content-Type", "application/json");
            request.setEntity(new StringEntity(body.toString()));
            
            try (CloseableHttpResponse response = client.execute(request)) {
                int statusCode = response.getStatusLine().getStatusCode();
                
                // The dispatch endpoint answers 204 with an empty body, so the new run has to be
                // looked up separately.
                if (statusCode == 204) {
                    // Success - workflow triggered
                    // The dispatch response carries no run id, so look up the latest run for the branch
                    Thread.sleep(3000); // Wait for GitHub to create the run
                    
                    // The run picked is whichever dispatched run is newest on the branch, which
                    // need not be the one just triggered if other dispatches overlap.
                    JsonObject run = findLatestWorkflowRun(branch);
                    while (run.get("id").getAsLong() == previousRunId) {
                        Thread.sleep(3000);
                        run = findLatestWorkflowRun(branch);
                    }
                    long runId = run.get("id").getAsLong();
                    String htmlUrl = run.get("html_url").getAsString();
                    String status = run.get("status").getAsString();
                    
                    TestTriggerResponse triggerResponse = new TestTriggerResponse();
                    triggerResponse.setRunId(runId);
                    triggerResponse.setStatus(status);
                    triggerResponse.setHtmlUrl(htmlUrl);
                    triggerResponse.setBranch(branch);
                    triggerResponse.setMvnTest(mvnTest);
                    triggerResponse.setUpdateSnapshots(updateSnapshots);
                    return triggerResponse;
                } else {
                    // Any status other than 204 is treated as failure, and the response body is
                    // put in the message to help diagnosis.
                    String errorBody = EntityUtils.toString(response.getEntity());
                    throw new Exception("Failed to trigger workflow. Status: " + statusCode + ", Response: " + errorBody);
                }
            }
        }
    }
    
    private static long latestRunId(String branch) {
        try {
            return findLatestWorkflowRun(branch).get("id").getAsLong();
        } catch (Exception e) {
            return -1L;
        }
    }
    
    /**
     * Find the most recent workflow run for a branch (used after triggering).
     *
     * @param branch Branch name
     * @return JsonObject with run details
     * @throws Exception if no run found
     */
    public static JsonObject findLatestWorkflowRun(String branch) throws Exception {
        // The branch goes into the query string unencoded. per_page=1 with event=workflow_dispatch
        // returns only the newest dispatched run.
        String url = String.format("%s/actions/runs?branch=%s&event=workflow_dispatch&per_page=1", GITHUB_API_BASE, branch);
        
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpGet request = new HttpGet(url);
            request.setHeader("Authorization", "Bearer " + GITHUB_TOKEN);
            request.setHeader("Accept", "application/vnd.github.v3+json");
            
            try (CloseableHttpResponse response = client.execute(request)) {
                String responseBody = EntityUtils.toString(response.getEntity());
                JsonObject json = GSON.fromJson(responseBody, JsonObject.class);
                
                JsonArray runs = json.getAsJsonArray("workflow_runs");
                // An empty run list is turned into an exception instead of a null return.
                if (runs.size() > 0) {
                    return runs.get(0).getAsJsonObject();
                }
                throw new Exception("No workflow run found for branch: " + branch);
            }
        }
    }
    
    /**
     * Get the status of a workflow run.
     *
     * @param runId Workflow run ID
     * @return JsonObject with run details
     * @throws Exception if the status cannot be retrieved
     */
    public static JsonObject getWorkflowRun(long runId) throws Exception {
        String url = String.format("%s/actions/runs/%d", GITHUB_API_BASE, runId);
        
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpGet request = new HttpGet(url);
            request.setHeader("Authorization", "Bearer " + GITHUB_TOKEN);
            request.setHeader("Accept", "application/vnd.github.v3+json");
            
            try (CloseableHttpResponse response = client.execute(request)) {
                String responseBody = EntityUtils.toString(response.getEntity());
                // The body is returned as parsed, whatever the HTTP status, so callers read fields
                // such as "status" straight from it.
                return GSON.fromJson(responseBody, JsonObject.class);
            }
        }
    }
    
    /**
     * Poll a workflow run until it completes or timeout is reached.
     *
     * @param runId Workflow run ID
     * @param timeoutSeconds Maximum wait time in seconds
     * @return TestResult with final status
     * @throws Exception if timeout is reached or polling fails
     */
    public static TestResult waitForCompletion(long runId, int timeoutSeconds) throws Exception {
        // Elapsed time is checked only after a poll, so the wait can exceed the timeout by up to
        // one interval plus the request time.
        long startTime = System.currentTimeMillis();
        // Multiplying by a long literal keeps large second counts from overflowing int.
        long timeout = timeoutSeconds * 1000L;
        int pollIntervalSeconds = 10;
        
        while (true) {
            JsonObject run = getWorkflowRun(runId);
            String status = run.get("status").getAsString();
            
            System.out.printf("[Run #%d] Status: %s%n", runId, status);
            
            // A completed run is returned before the timeout check, so a run that finishes on the
            // last poll still yields a result.
            if ("completed".equals(status)) {
                return parseTestResult(run);
            }
            
            if (System.currentTimeMillis() - startTime > timeout) {
                throw new Exception("Timeout waiting for workflow completion after " + timeoutSeconds + " seconds");
            }
            
            Thread.sleep(pollIntervalSeconds * 1000L);
        }
    }
    
    /**
     * Get current test execution status (non-blocking).
     *
     * @param runId Workflow run ID
     * @return Current test status
     * @throws Exception if the status cannot be retrieved
     */
    public static TestResult getTestStatus(long runId) throws Exception {
        JsonObject run = getWorkflowRun(runId);
        return parseTestResult(run);
    }
    
    /**
     * Parse workflow run JSON into TestResult object.
     *
     * @param run JsonObject from GitHub API
     * @return TestResult object
     */
    private static TestResult parseTestResult(JsonObject run) {
        long runId = run.get("id").getAsLong();
        String status = run.get("status").getAsString();
        // conclusion is absent or JSON null while a run is in progress, and it is mapped to Java
        // null here.
        String conclusion = run.has("conclusion") && !run.get("conclusion").isJsonNull() 
            ? run.get("conclusion").getAsString() : null;
        String htmlUrl = run.get("html_url").getAsString();
        
        TestResult result = new TestResult();
        result.setRunId(runId);
        result.setStatus(status);
        result.setConclusion(conclusion);
        result.setHtmlUrl(htmlUrl);
        // passed is true only for the "success" conclusion; failure, cancellation and any other
        // conclusion all count as not passed.
        result.setCompleted("completed".equals(status));
        result.setPassed("success".equals(conclusion));
        
        return result;
    }
    
    /**
     * Get logs URL for a workflow run.
     *
     * @param runId Workflow run ID
     * @return Logs download URL, or null if the API does not redirect
     * @throws Exception if the logs URL cannot be retrieved
     */
    public static String getWorkflowLogsUrl(long runId) throws Exception {
        String url = String.format("%s/actions/runs/%d/logs", GITHUB_API_BASE, runId);
        
        try (CloseableHttpClient client = HttpClients.custom().disableRedirectHandling().build()) {
            HttpGet request = new HttpGet(url);
            request.setHeader("Authorization", "Bearer " + GITHUB_TOKEN);
            request.setHeader("Accept", "application/vnd.github.v3+json");
            
            try (CloseableHttpResponse response = client.execute(request)) {
                // The logs endpoint redirects to a temporary download location. This client
                // does not follow redirects, so the 302 is kept here and any other status
                // yields null.
                if (response.getStatusLine().getStatusCode() == 302) {
                    // Redirect to download URL
                    return response.getFirstHeader("Location").getValue();
                }
                return null;
            }
        }
    }
    
    /**
     * Trigger tests with specific test filter.
     *
     * @param branch Branch to test
     * @param mvnTest Test filter pattern
     * @return Trigger details including the workflow run ID
     * @throws Exception if the workflow fails to trigger
     */
    public static TestTriggerResponse triggerTests(String branch, String mvnTest) throws Exception {
        return triggerTests(branch, mvnTest, false);
    }
    
    /**
     * CLI entry point for standalone execution.
     *
     * Usage: java GitHubTestRunner [branch] [mvn-test] [update-snapshots]
     */
    public static void main(String[] args) {
        try {
            // Arguments are positional: branch defaults to develop, no test filter runs
            // everything, and only "true" in any case turns on snapshot updates.
            String branch = args.length > 0 ? args[0] : "develop";
            String mvnTest = args.length > 1 ? args[1] : null;
            boolean updateSnapshots = args.length > 2 && "true".equalsIgnoreCase(args[2]);
            
            System.out.println("\ud83d\ude80 Triggering tests on branch: " + branch);
            if (mvnTest != null) {
                System.out.println("\ud83d\udce6 Test pattern: " + mvnTest);
            } else {
                System.out.println("\ud83d\udce6 Running all tests");
            }
            if (updateSnapshots) {
                System.out.println("\ud83d\udd04 Forcing SNAPSHOT updates");
            }
            
            // Trigger workflow
            TestTriggerResponse trigger = triggerTests(branch, mvnTest, updateSnapshots);
            System.out.println("\n\u2705 Workflow triggered successfully!");
            System.out.println("\ud83d\udd17 Run ID: " + trigger.getRunId());
            System.out.println("\ud83d\udd17 URL: " + trigger.getHtmlUrl());
            
            // Wait for completion
            System.out.println("\n\u23f3 Waiting for completion (timeout: 10 minutes)...");
            // 600 seconds matches the ten minutes announced just above.
            TestResult result = waitForCompletion(trigger.getRunId(), 600);
            
            // Display results
            System.out.println("\n" + result);
            if (result.isPassed()) {
                System.out.println("\n\u2705 Tests PASSED!");
                // The exit code reports the outcome: 0 when tests passed, 1 on a failure or any
                // error.
                System.exit(0);
            } else {
                System.out.println("\n\u274c Tests FAILED!");
                System.out.println("\ud83d\udd17 Check logs: " + result.getHtmlUrl());
                System.exit(1);
            }
            
        } catch (Exception e) {
            System.err.println("\u274c Error: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }
}
