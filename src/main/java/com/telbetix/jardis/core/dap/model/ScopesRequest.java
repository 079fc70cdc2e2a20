/*
 * Binds the request's argument type to ScopesArguments; the overrides just call Request and add no
 * behaviour.
 */
package com.telbetix.jardis.core.dap.model;

/** 5.9 SCOPES (RA)*/
public class ScopesRequest extends Request<ScopesArguments> {
    @Override
    public void setArguments(ScopesArguments arguments) {
        super.setArguments(arguments);
    }

    @Override
    public ScopesArguments getArguments() {
        return super.getArguments();
    }
}
