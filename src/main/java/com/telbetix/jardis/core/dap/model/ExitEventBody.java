package com.telbetix.jardis.core.dap.model;

/**
 * Body of the exited event.
 */
public class ExitEventBody {
    /**
     * A primitive, so an exit code that is never set reads as 0.
     */
    private int exitCode;
}
