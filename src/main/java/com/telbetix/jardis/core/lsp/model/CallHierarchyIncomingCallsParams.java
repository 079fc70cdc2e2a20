package com.telbetix.jardis.core.lsp.model;

/**
 * The parameter of a `callHierarchy/incomingCalls` request.
 */
public class CallHierarchyIncomingCallsParams {

}
