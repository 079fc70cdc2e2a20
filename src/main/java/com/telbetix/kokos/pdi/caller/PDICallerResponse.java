package com.telbetix.kokos.pdi.caller;

/**
 * The engine's answer to a run request: the HTTP code (200 when the job started), the engine's
 * text and the id it gave the job.
 */
public class PDICallerResponse {

    private final int responseCode;
    private final String response;
    /**
     * May be null when the engine's answer carried no id.
     */
    private final String jobId;

    public PDICallerResponse(int responseCode, String response, String jobId) {
        this.responseCode = responseCode;
        this.response = response;
        this.jobId = jobId;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }

    public String getJobId() {
        return jobId;
    }
}
