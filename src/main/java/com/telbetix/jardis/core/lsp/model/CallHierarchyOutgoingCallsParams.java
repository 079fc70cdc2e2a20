package com.telbetix.jardis.core.lsp.model;

/**
 * The parameter of a `callHierarchy/outgoingCalls` request.
 */
public class CallHierarchyOutgoingCallsParams {

}
