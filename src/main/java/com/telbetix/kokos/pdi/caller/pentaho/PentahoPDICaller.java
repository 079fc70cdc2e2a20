/*
 * Maps the three caller operations onto GET requests to the server's /kettle pages through the
 * inherited get helper. Each XML body is converted to JSON with XML.toJSONObject, with keepStrings
 * true so values stay text, and is then read into PDICallerResponse and PDIJobStatus values. The
 * status and list reads return null on any non-200 answer, and list entries go through the
 * inherited filter.
 */
package com.telbetix.kokos.pdi.caller.pentaho;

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
import org.json.XML;

/**
 * The caller of a Pentaho server (its /kettle pages, answering XML): executeJob, jobStatus and
 * status.
 */
public class PentahoPDICaller extends AbstractPDICaller {

    @Override
    public PDICallerResponse runJob(String job, Map<String, String> parameters) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("job", job);
        query.put("level", "Basic");
        // The caller's parameters are added last, so a parameter named job or level overwrites
        // that value while keeping its place in the query.
        query.putAll(parameters);
        HttpResponse<String> response = get("/kettle/executeJob/", query);
        // The body is converted whatever the status, and a missing webresult element gives an
        // empty object, so the defaults below apply.
        JSONObject result = XML.toJSONObject(response.body(), true).optJSONObject("webresult", new JSONObject());
        // A non-200 HTTP code passes through unchanged. A 200 answer stays 200 only when the
        // result is "OK", so 200 with "ERROR" gives 500.
        int code = response.statusCode() != HttpURLConnection.HTTP_OK ? response.statusCode() : "OK".equals(result.optString("result")) ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_INTERNAL_ERROR;
        return new PDICallerResponse(code, result.optString("message", response.body()), result.optString("id", null));
    }

    @Override
    public PDIJobStatus getRunningJobInfo(String job, String jobId) throws IOException {
        HttpResponse<String> response = get("/kettle/jobStatus/", Map.of("name", job, "id", jobId, "xml", "Y"));
        if (response.statusCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        // getJSONObject throws when the answer has no jobstatus element.
        return toStatus(XML.toJSONObject(response.body(), true).getJSONObject("jobstatus"));
    }

    @Override
    public List<PDIJobStatus> getJobList(List<String> jobNames, boolean onlyActive) throws IOException {
        HttpResponse<String> response = get("/kettle/status/", Map.of("xml", "Y"));
        if (response.statusCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        // The serverstatus element is required. A missing jobstatuslist means the server reports
        // no jobs, and the list then stays empty.
        JSONObject list = XML.toJSONObject(response.body(), true).getJSONObject("serverstatus").optJSONObject("jobstatuslist");
        List<PDIJobStatus> jobs = new ArrayList<>();
        if (list != null) {
            // One job comes as an object, several as an array.
            JSONArray entries = list.optJSONArray("jobstatus");
            if (entries == null) {
                // The single object is wrapped in an array so that the loop below treats both
                // shapes alike.
                entries = new JSONArray().put(list.getJSONObject("jobstatus"));
            }
            for (int i = 0; i < entries.length(); i++) {
                jobs.add(toStatus(entries.getJSONObject(i)));
            }
        }
        // The names are matched exactly, and onlyActive keeps only the status "Running" in any
        // case.
        return filter(jobs, jobNames, onlyActive);
    }

    private static PDIJobStatus toStatus(JSONObject status) {
        // The keys are the lower-case element names of the XML. id, jobname and status_desc must
        // be present, and log_date defaults to an empty string.
        return new PDIJobStatus(status.getString("id"), status.getString("jobname"), status.getString("status_desc"),
                status.optString("log_date"));
    }
}
