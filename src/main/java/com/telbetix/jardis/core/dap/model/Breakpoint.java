package com.telbetix.jardis.core.dap.model;

/**
 * A breakpoint as answered to setBreakpoints; unverified when no statement starts at its line.
 */
public class Breakpoint {
    /**
     * Defaults to false. Source and line are only set here and have no getters.
     */
    private boolean verified;
    private Source source;
    private int line;

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public void setLine(int line) {
        this.line = line;
    }
}
