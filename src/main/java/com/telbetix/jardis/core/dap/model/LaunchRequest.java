/*
 * Request typed with LaunchRequestArguments; both overrides only delegate to Request, narrowing
 * the argument type.
 */
package com.telbetix.jardis.core.dap.model;

public class LaunchRequest extends Request<LaunchRequestArguments> {

    @Override
    public void setArguments(LaunchRequestArguments arguments) {
        super.setArguments(arguments);
    }

    @Override
    public LaunchRequestArguments getArguments() {
        return super.getArguments();
    }

}
