package com.telbetix.jardis.core.lsp.model;

/**
 * Parameters for a ((#DeclarationRequest)).
 */
public class DeclarationParams {

}
