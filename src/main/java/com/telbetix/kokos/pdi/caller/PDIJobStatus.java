package com.telbetix.kokos.pdi.caller;

/**
 * A job as the engine reports it: id, name, status ("Running", "Finished", ...) and log date.
 */
public class PDIJobStatus {

    private final String jobId;
    private final String jobName;
    private final String statusDesc;
    /**
     * Kept as the engine's text, unparsed; it is "" when a Hop answer has no logDate.
     */
    private final String logDate;

    public PDIJobStatus(String jobId, String jobName, String statusDesc, String logDate) {
        this.jobId = jobId;
        this.jobName = jobName;
        this.statusDesc = statusDesc;
        this.logDate = logDate;
    }

    public String getJobId() {
        return jobId;
    }

    public String getJobName() {
        return jobName;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public String getLogDate() {
        return logDate;
    }
}
