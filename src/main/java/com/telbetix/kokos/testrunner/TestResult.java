/*
 * Holds one workflow run's fields, set one by one through setters. Only htmlUrl and passed can be
 * read back, and toString formats the rest.
 */
package com.telbetix.kokos.testrunner;

/**
 * The state of a workflow run: completed or not, its conclusion, and whether the tests passed.
 */
public class TestResult {
    private long runId;
    private String status;
    private String conclusion;
    private String htmlUrl;
    private boolean completed;
    private boolean passed;

    public void setRunId(long runId) {
        this.runId = runId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setConclusion(String conclusion) {
        this.conclusion = conclusion;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public void setHtmlUrl(String htmlUrl) {
        this.htmlUrl = htmlUrl;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isPassed() {
        return passed;
    }

    public void setPassed(boolean passed) {
        this.passed = passed;
    }

    @Override
    public String toString() {
        // Run 7, "completed", "success" prints "Run #7: completed, conclusion success", and "
        // (url)" is added only when htmlUrl is set; unset fields print as null.
        return "Run #%d: %s, conclusion %s%s".formatted(runId, status, conclusion, htmlUrl == null ? "" : " (" + htmlUrl + ")");
    }
}
