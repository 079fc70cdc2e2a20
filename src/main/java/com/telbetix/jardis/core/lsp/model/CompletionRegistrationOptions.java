package com.telbetix.jardis.core.lsp.model;

/**
 * Registration options for a ((#CompletionRequest)).
 */
public class CompletionRegistrationOptions {

}
