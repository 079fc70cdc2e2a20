package com.telbetix.jardis.core.dap.model;

/**
 * A line where a breakpoint can be set.
 */
public class BreakpointLocation {
    /**
     * Only a line is reported here, with no column or end position.
     */
    private int line;

    public void setLine(int line) {
        this.line = line;
    }
}
