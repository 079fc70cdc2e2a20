package com.telbetix.kokos.sdk.model;

/**
 * Identifies a FUN that runs as a batch job (and the scheduled job that started it) and carries
 * its progress in percent.
 */
public class BatchContext {

    private String batchJobId;
    private String scheduledJobId;
    /**
     * Starts at 0. setProgress stores any int, so keeping it between 0 and 100 is up to the
     * caller.
     */
    private int progress = 0;

    /**
     * Leaves both job ids null.
     */
    public BatchContext() {
    }

    public BatchContext(String batchJobId, String scheduledJobId) {
        this.batchJobId = batchJobId;
        this.scheduledJobId = scheduledJobId;
    }

    public String getBatchJobId() {
        return batchJobId;
    }

    public void setBatchJobId(String batchJobId) {
        this.batchJobId = batchJobId;
    }

    public String getScheduledJobId() {
        return scheduledJobId;
    }

    public void setScheduledJobId(String scheduledJobId) {
        this.scheduledJobId = scheduledJobId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
