/*
 * Fixes the request's argument type to NextArguments; both overrides only delegate to Request.
 */
package com.telbetix.jardis.core.dap.model;

/** 5.3 NEXT (RA)*/
public class NextRequest extends Request<NextArguments> {

    @Override
    public void setArguments(NextArguments arguments) {
        super.setArguments(arguments);
    }

    @Override
    public NextArguments getArguments() {
        return super.getArguments();
    }
}
