package com.telbetix.jardis.core.dap.model;

/**
 * Arguments of the breakpointLocations request.
 */
public class BreakpointLocationsArguments {
    private Source source;
    /**
     * A primitive int, so an omitted line reads as 0, never null.
     */
    private int line;

    public Source getSource() {
        return source;
    }
}
