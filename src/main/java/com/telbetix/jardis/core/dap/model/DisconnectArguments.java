package com.telbetix.jardis.core.dap.model;

/**
 * Arguments of the disconnect request.
 */
public class DisconnectArguments {
    /**
     * A primitive, so a disconnect request without this flag reads as false.
     */
    private boolean terminateDebuggee;
}
