package com.telbetix.jardis.core.lsp.model;

/**
 * The parameter of a `textDocument/prepareCallHierarchy` request.
 */
public class CallHierarchyPrepareParams {

}
