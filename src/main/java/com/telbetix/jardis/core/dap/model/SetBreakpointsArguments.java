package com.telbetix.jardis.core.dap.model;

import java.util.List;

/**
 * The source must carry either a path or a reference.
 */
public class SetBreakpointsArguments {
   
//    The source location of the breakpoints; either source.path or source.reference must be specified.
    private Source source;

//  The code locations of the breakpoints.
    private List<SourceBreakpoint> breakpoints;

//   Deprecated: The code locations of the breakpoints.
    private List<Integer> lines;
    
//   A value of true indicates that the underlying source has been modified which results in new breakpoint locations.
    private boolean sourceModified;

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public List<SourceBreakpoint> getBreakpoints() {
        return breakpoints;
    }

    public void setBreakpoints(List<SourceBreakpoint> breakpoints) {
        this.breakpoints = breakpoints;
    }

    public List<Integer> getLines() {
        return lines;
    }

    /**
     * Lines kept only for older clients; prefer breakpoints when both are present.
     */
    public void setLines(List<Integer> lines) {
        this.lines = lines;
    }

    public boolean isSourceModified() {
        return sourceModified;
    }

    /**
     * When true, the client reports edits to the source, so breakpoint locations may shift.
     */
    public void setSourceModified(boolean sourceModified) {
        this.sourceModified = sourceModified;
    }

    @Override
    public String toString() {
        return "SetBreakpointsArguments{" +
                "source=" + source +
                ", breakpoints=" + breakpoints +
                ", lines=" + lines +
                ", sourceModified=" + sourceModified +
                '}';
    }

}
