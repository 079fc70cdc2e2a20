package com.telbetix.jardis.core.dap.model;

/**
 * An exception filter offered to the client; none is offered by this adapter.
 */
public class ExceptionBreakpointsFilter {
}
