/*
 * Mutable holder of a trigger's result, filled through setters; of its six fields only the run id
 * and the run's html url have getters, so those two are what callers can read back.
 */
package com.telbetix.kokos.testrunner;

/**
 * The workflow run started by a trigger, with what was asked of it.
 */
public class TestTriggerResponse {
    /**
     * A primitive long, so it reads 0 until setRunId is called.
     */
    private long runId;
    private String status;
    private String htmlUrl;
    private String branch;
    private String mvnTest;
    private boolean updateSnapshots;

    public long getRunId() {
        return runId;
    }

    public void setRunId(long runId) {
        this.runId = runId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public void setHtmlUrl(String htmlUrl) {
        this.htmlUrl = htmlUrl;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setMvnTest(String mvnTest) {
        this.mvnTest = mvnTest;
    }

    public void setUpdateSnapshots(boolean updateSnapshots) {
        this.updateSnapshots = updateSnapshots;
    }
}
