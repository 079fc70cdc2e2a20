package com.telbetix.jardis.core.dap.model;

/**
 * Arguments of the stackTrace request.
 */
public class StackTraceArguments {
    /**
     * A long, matching Thread.id and StoppedEventBody.threadId.
     */
    private long threadId;
}
