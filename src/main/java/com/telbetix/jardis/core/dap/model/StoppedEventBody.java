package com.telbetix.jardis.core.dap.model;

/**
 * Body of the stopped event: why and in which thread the debuggee stopped.
 */
public class StoppedEventBody {

    public enum Reason {
        step, breakpoint, entry
    }

    private Reason reason;
    private long threadId;
    /**
     * No setter changes it, so every stop is reported as stopping all threads.
     */
    private boolean allThreadsStopped = true;

    public void setReason(Reason reason) {
        this.reason = reason;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }
}
