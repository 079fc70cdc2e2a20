package com.telbetix.kokos.sdk.model;

/**
 * Both flags default to false on a new instance.
 */
public class FlowSetup {

    /**
     * The flag is only stored here; nothing in this class acts on it.
     */
    private boolean retry;

    private boolean stopOnError;

    /**
     * Gets flow setup retry parameter
     *
     * @return the retry parameter
     */
    public boolean isRetry() {
        return retry;
    }

    /**
     * Gets stopOnError parameter
     *
     * @return the stopOnError parameter
     */
    public boolean isStopOnError() {
        return stopOnError;
    }

    /**
     * Sets stopOnError parameter
     *
     * @param stopOnError the stopOnError parameter to be set
     */
    public void setStopOnError(boolean stopOnError) {
        this.stopOnError = stopOnError;
    }

    /**
     * Sets flow setup retry parameter
     *
     * @param retry the retry parameter to be set
     */
    public void setRetry(boolean retry) {
        this.retry = retry;
    }

}
