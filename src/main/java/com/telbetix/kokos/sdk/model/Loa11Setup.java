package com.telbetix.kokos.sdk.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This class represents the setup of a LOA11 Script.
 */
public class Loa11Setup {

    /**
     * No setters are present, so the flags can only be filled from JSON through these annotated
     * fields; otherwise they stay false.
     */
    @JsonProperty("retry")
    private boolean retry;
    @JsonProperty("stopOnError")
    private boolean stopOnError;

    public boolean isRetry() {
        return retry;
    }

    public boolean isStopOnError() {
        return stopOnError;
    }

}
