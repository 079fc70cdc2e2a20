/*
 * Narrows the request's argument type to SourceArguments; the getter and setter only forward to
 * Request.
 */
package com.telbetix.jardis.core.dap.model;

/** 5.11 SOURCE (RA)*/
public class SourceRequest extends Request<SourceArguments> {
    @Override
    public void setArguments(SourceArguments arguments) {
        super.setArguments(arguments);
    }

    @Override
    public SourceArguments getArguments() {
        return super.getArguments();
    }

}
