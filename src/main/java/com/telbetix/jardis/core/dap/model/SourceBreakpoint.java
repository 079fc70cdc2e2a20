package com.telbetix.jardis.core.dap.model;

/**
 * A breakpoint asked by the client at a line.
 */
public class SourceBreakpoint {
    /**
     * Only the line is kept; there is no column, condition or hit count.
     */
    private int line;

    public int getLine() {
        return line;
    }
}
