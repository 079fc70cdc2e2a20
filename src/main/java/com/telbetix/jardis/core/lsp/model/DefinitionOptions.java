package com.telbetix.jardis.core.lsp.model;

/**
 * Server Capabilities for a ((#DefinitionRequest)).
 */
public class DefinitionOptions {

}
