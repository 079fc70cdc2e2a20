package com.telbetix.jardis.core.lsp.model;

/**
 * Value of the $/progress notification that reports a progress.
 */
public class WorkDoneProgressReport {
    private String kind = "report";
    private String message;
    /**
     * Boxed, so null means no percentage was set, which is distinct from 0.
     */
    private Integer percentage;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPercentage(Integer percentage) {
        this.percentage = percentage;
    }
}
