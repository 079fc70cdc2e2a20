package com.telbetix.jardis.core.lsp.model;

/**
 * Parameters for a ((#DefinitionRequest)).
 */
public class DefinitionParams {

}
