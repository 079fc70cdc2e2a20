package com.telbetix.jardis.core.lsp.model;

/**
 * Registration options for a ((#CodeActionRequest)).
 */
public class CodeActionRegistrationOptions {

}
