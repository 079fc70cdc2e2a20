package com.telbetix.jardis.core.lsp.model;

/**
 * Registration options for a ((#DefinitionRequest)).
 */
public class DefinitionRegistrationOptions {

}
