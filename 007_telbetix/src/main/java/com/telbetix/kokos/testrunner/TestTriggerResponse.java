package com.telbetix.kokos.testrunner;

/**
 * The workflow run started by a trigger, with what was asked of it.
 */
public class TestTriggerResponse {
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

    public String getStatus() {
        return status;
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

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getMvnTest() {
        return mvnTest;
    }

    public void setMvnTest(String mvnTest) {
        this.mvnTest = mvnTest;
    }

    public boolean isUpdateSnapshots() {
        return updateSnapshots;
    }

    public void setUpdateSnapshots(boolean updateSnapshots) {
        this.updateSnapshots = updateSnapshots;
    }
}
