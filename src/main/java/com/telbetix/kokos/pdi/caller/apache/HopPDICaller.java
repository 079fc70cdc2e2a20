/*
 * Maps the three caller operations onto GET requests to the server's /hop pages through the
 * inherited get helper, then turns the JSON bodies into PDICallerResponse and PDIJobStatus values.
 * Running a workflow folds the engine's result field and the HTTP code into one response code. The
 * status and list reads return null on any non-200 answer, and list reads pass their parsed
 * entries through the inherited filter.
 */
package com.telbetix.kokos.pdi.caller.apache;

import com.telbetix.kokos.pdi.caller.AbstractPDICaller;
import com.telbetix.kokos.pdi.caller.PDICallerResponse;
import com.telbetix.kokos.pdi.caller.PDIJobStatus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The caller of an Apache Hop server (its /hop pages, answering JSON): runWorkflow, workflowStatus
 * and status.
 */
public class HopPDICaller extends AbstractPDICaller {

    /** The server's page of a workflow run, where a user follows it. */
    public static String getHopProcessUrl(String jobId, String jobName) {
        // Both values go through encode, so a null name or id becomes an empty parameter instead
        // of the text "null".
        return getServerUrl() + "/hop/workflowStatus/?name=" + encode(jobName) + "&id=" + encode(jobId);
    }

    @Override
    public PDICallerResponse runJob(String job, Map<String, String> parameters) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("workflow", job);
        query.put("level", "Basic");
        // The caller's parameters come after workflow and level, so a parameter of either name
        // overwrites that value while keeping its place in the query.
        query.putAll(parameters);
        HttpResponse<String> response = get("/hop/runWorkflow/", query);
        // A non-200 body is not parsed, so the empty object makes each optString below fall back
        // to its default.
        JSONObject result = response.statusCode() == HttpURLConnection.HTTP_OK ? new JSONObject(response.body()) : new JSONObject();
        // Only a result of "OK" gives 200. A 200 answer with any other result becomes 500, and any
        // other HTTP code passes through, e.g. 200 with "ERROR" gives 500 and 404 stays 404.
        int code = "OK".equals(result.optString("result")) ? HttpURLConnection.HTTP_OK
                : response.statusCode() == HttpURLConnection.HTTP_OK ? HttpURLConnection.HTTP_INTERNAL_ERROR : response.statusCode();
        // When the JSON has no message, the raw body is used, and a missing id gives null.
        return new PDICallerResponse(code, result.optString("message", response.body()), result.optString("id", null));
    }

    @Override
    public PDIJobStatus getRunningJobInfo(String job, String jobId) throws IOException {
        HttpResponse<String> response = get("/hop/workflowStatus/", Map.of("name", job, "id", jobId, "json", "Y"));
        // Map.of rejects null values, so job and jobId must both be non-null here.
        return response.statusCode() == HttpURLConnection.HTTP_OK ? toStatus(new JSONObject(response.body())) : null;
    }

    @Override
    public List<PDIJobStatus> getJobList(List<String> jobNames, boolean onlyActive) throws IOException {
        HttpResponse<String> response = get("/hop/status/", Map.of("json", "Y"));
        if (response.statusCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        // A missing list gives an empty array, so the result is an empty list and not null.
        JSONArray entries = new JSONObject(response.body()).optJSONArray("workflowStatusList", new JSONArray());
        List<PDIJobStatus> jobs = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            jobs.add(toStatus(entries.getJSONObject(i)));
        }
        return filter(jobs, jobNames, onlyActive);
    }

    private static PDIJobStatus toStatus(JSONObject status) {
        // id, workflowName and statusDescription must be present, or getString throws. logDate is
        // optional and defaults to an empty string.
        return new PDIJobStatus(status.getString("id"), status.getString("workflowName"), status.getString("statusDescription"),
                status.optString("logDate"));
    }
}
