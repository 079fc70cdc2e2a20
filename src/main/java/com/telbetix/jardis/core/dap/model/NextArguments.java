/*
 * Holds the arguments for a next request: the thread to step and the stepping granularity, with a
 * string form for logging.
 */
package com.telbetix.jardis.core.dap.model;

public class NextArguments {
    /**
     * A primitive int, so an unset thread id reads as 0, while an unset granularity stays null.
     */
    private int threadId;
    private SteppingGranularity granularity;
    
    public int getThreadId() {
        return threadId;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public SteppingGranularity getGranularity() {
        return granularity;
    }

    public void setGranularity(SteppingGranularity granularity) {
        this.granularity = granularity;
    }

    @Override
    public String toString() {
        return "NextArguments{" +
                "threadId=" + threadId +
                ", granularity=" + granularity +
                '}';
    }
}
