package com.telbetix.jardis.core.dap.model;

/**
 * Response to <em><b>breakpointLocations</b></em> request. Contains the possible locations for source breakpoints.
 */
public class BreakpointLocationsResponse extends Response<BreakpointLocations> {

    /**
     * The body is created up front, so handlers can add locations without a null check.
     */
    public BreakpointLocationsResponse() {
        super();
        this.body = new BreakpointLocations();
    }

    @Override
    public BreakpointLocations getBody() {
        return body;
    }

    /**
     * Accepts null, which drops the pre-built body.
     */
    @Override
    public void setBody(BreakpointLocations body) {
        this.body = body;
    }

}
