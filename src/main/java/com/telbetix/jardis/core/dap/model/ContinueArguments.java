package com.telbetix.jardis.core.dap.model;

/**
 * Arguments of the continue request.
 */
public class ContinueArguments {
    /**
     * Thread ids are long here, as in Thread.id and StackTraceArguments.threadId.
     */
    private long threadId;
}
