/*
 * Collects BreakpointLocation entries in a mutable list, which BreakpointLocationsResponse creates
 * empty as its starting body.
 */
package com.telbetix.jardis.core.dap.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains possible locations for source breakpoints.
 */
public class BreakpointLocations {
    private List<BreakpointLocation> breakpoints = new ArrayList<>();

    public List<BreakpointLocation> getBreakpoints() {
        return breakpoints;
    }

    public void setBreakpoints(List<BreakpointLocation> breakpoints) {
        this.breakpoints = breakpoints;
    }

    /**
     * Appends to whatever list is currently held, so it fails if setBreakpoints stored null or an
     * unmodifiable list.
     */
    public void addBreakpoint(BreakpointLocation breakpoint) {
        this.breakpoints.add(breakpoint);
    }
}
