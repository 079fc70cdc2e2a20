package com.telbetix.jardis.core.dap.model;

/**
 * The body of the response to a {@link ContinueRequest} request.
 */
public class ContinueResponseBody {

    /**
     * If true, the continue request has ignored the specified thread and continued all threads instead.
     */
    private Boolean allThreadsContinued;

    /**
     * Uses a Boolean object, so it can be null, meaning unset. This is distinct from false.
     */
    public Boolean getAllThreadsContinued() {
        return allThreadsContinued;
    }

    /**
     * Null is accepted and leaves the value unset.
     */
    public void setAllThreadsContinued(Boolean allThreadsContinued) {
        this.allThreadsContinued = allThreadsContinued;
    }

}
