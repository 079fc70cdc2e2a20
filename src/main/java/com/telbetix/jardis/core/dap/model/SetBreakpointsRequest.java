/*
 * Types the request's arguments as SetBreakpointsArguments; each override forwards straight to
 * Request, so only the argument type is narrowed.
 */
package com.telbetix.jardis.core.dap.model;

/** 5.2 SETBREAKPOINTS (RA)*/
public class SetBreakpointsRequest extends Request<SetBreakpointsArguments> {
    @Override
    public void setArguments(SetBreakpointsArguments arguments) {
        super.setArguments(arguments);
    }

    @Override
    public SetBreakpointsArguments getArguments() {
        return super.getArguments();
    }
}
