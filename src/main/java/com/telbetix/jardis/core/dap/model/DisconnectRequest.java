/*
 * Request typed with DisconnectArguments; both overrides only delegate to Request, narrowing the
 * argument type.
 */
package com.telbetix.jardis.core.dap.model;

public class DisconnectRequest extends Request<DisconnectArguments> {

    @Override
    public void setArguments(DisconnectArguments arguments) {
        super.setArguments(arguments);
    }

    @Override
    public DisconnectArguments getArguments() {
        return super.getArguments();
    }

}
