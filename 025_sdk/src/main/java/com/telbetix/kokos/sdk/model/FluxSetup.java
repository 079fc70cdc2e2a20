package com.telbetix.kokos.sdk.model;

/**
 * How a flux runs: whether an ERROR message of a FUN stops it, and whether a run left failed or
 * running is started again from its last step.
 */
public class FluxSetup {

    private boolean stopOnError;
    private boolean retry;

    public boolean isStopOnError() {
        return stopOnError;
    }

    public void setStopOnError(boolean stopOnError) {
        this.stopOnError = stopOnError;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }
}
