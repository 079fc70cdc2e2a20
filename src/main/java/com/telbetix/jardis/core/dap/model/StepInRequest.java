/*
 * Types the request's arguments as StepInArguments; both overrides delegate to Request without
 * extra logic.
 */
package com.telbetix.jardis.core.dap.model;

/** 5.5 STEPIN (RA)*/ 
public class StepInRequest extends Request<StepInArguments> {

    @Override
    public void setArguments(StepInArguments arguments) {
        super.setArguments(arguments);
    }

    @Override
    public StepInArguments getArguments() {
        return super.getArguments();
    }

}
