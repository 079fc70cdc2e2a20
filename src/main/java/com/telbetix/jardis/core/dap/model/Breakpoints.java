/*
 * Collects the breakpoints answered to setBreakpoints; addBreakpoint appends them in call order
 * and keeps duplicates.
 */
package com.telbetix.jardis.core.dap.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of the setBreakpoints response.
 */
public class Breakpoints {
    private List<Breakpoint> breakpoints = new ArrayList<>();

    public void addBreakpoint(Breakpoint breakpoint) {
        breakpoints.add(breakpoint);
    }
}
