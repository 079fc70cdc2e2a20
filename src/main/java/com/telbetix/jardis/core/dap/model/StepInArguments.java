package com.telbetix.jardis.core.dap.model;

public class StepInArguments {
   
//   Specifies the thread for which to resume execution for one step-into (of the given granularity).
    private long threadId;

//   Id of the target to step into.
    private Long targetId;

//   Stepping granularity.
    private SteppingGranularity granularity;

    /**
     * A primitive long, so an absent threadId reads as 0.
     */
    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    /**
     * A boxed Long, so null means no target was given, which is distinct from id 0.
     */
    public Long getTargetId() {
        return targetId;
    }

    public void setTargetId(Long targetId) {
        this.targetId = targetId;
    }

    public SteppingGranularity getGranularity() {
        return granularity;
    }

    /**
     * A null granularity means none was given.
     */
    public void setGranularity(SteppingGranularity granularity) {
        this.granularity = granularity;
    }

    @Override
    public String toString() {
        return "StepInArguments{" +
                "threadId=" + threadId +
                ", targetId=" + targetId +
                ", granularity=" + granularity +
                '}';
    }
}
