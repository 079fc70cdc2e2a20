package com.telbetix.jardis.jariko.dap.handler;

/**
 * The attach state of a debug session, with the job it attached to (empty for any job).
 */
public class DebugAttachedState {
    /**
     * A new state starts detached, so consume refuses programs until onAttach runs.
     */
    private AttachedState attachedState = AttachedState.detached;
    private String jobId = "";
    private String name;

    public AttachedState getAttachedState() {
        return attachedState;
    }

    public void setAttachedState(AttachedState attachedState) {
        this.attachedState = attachedState;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        // A null job id becomes empty, which consume treats as accepting programs from any job.
        this.jobId = jobId == null ? "" : jobId;
    }

    public void setName(String name) {
        this.name = name;
    }
}
