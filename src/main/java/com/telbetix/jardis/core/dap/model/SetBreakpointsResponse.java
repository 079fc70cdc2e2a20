/*
 * Response carrying a Breakpoints body; the constructor creates an empty one so a new response has
 * a body to fill before any setBody call.
 */
package com.telbetix.jardis.core.dap.model;

/** 5.2 SETBREAKPOINTS (R)*/
public class SetBreakpointsResponse extends Response<Breakpoints> {
    public SetBreakpointsResponse() {
        this.body = new Breakpoints();
    }

    @Override
    public Breakpoints getBody() {
        return this.body;
    }

    @Override
    public void setBody(Breakpoints body) {
        this.body = body;
    }
}
