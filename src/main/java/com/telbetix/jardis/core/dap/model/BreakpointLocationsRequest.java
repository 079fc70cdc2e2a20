package com.telbetix.jardis.core.dap.model;

/**
 * The <em><b>Locations</b></em> request returns a list of possible locations for source breakpoints in a given range.
 * Clients should only call this request if the corresponding capability supportsBreakpointLocationsRequest is true.
 */
public class BreakpointLocationsRequest extends Request<BreakpointLocationsArguments> {

    /**
     * Only narrows the generic signature to BreakpointLocationsArguments. The stored value is
     * whatever the base Request keeps.
     */
    @Override
    public void setArguments(BreakpointLocationsArguments arguments) {
        super.setArguments(arguments);
    }

    /**
     * Returns the arguments as set. This is null until setArguments is called.
     */
    @Override
    public BreakpointLocationsArguments getArguments() {
        return super.getArguments();
    }

}
