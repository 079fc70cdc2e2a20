package com.telbetix.jardis.core.dap.model;

/**
 * Arguments of the scopes request.
 */
public class ScopesArguments {
    /**
     * A primitive, so a request without frameId reads as frame 0.
     */
    private int frameId;

    public int getFrameId() {
        return frameId;
    }
}
