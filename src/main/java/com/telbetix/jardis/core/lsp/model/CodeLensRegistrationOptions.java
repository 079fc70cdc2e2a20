package com.telbetix.jardis.core.lsp.model;

/**
 * Registration options for a ((#CodeLensRequest)).
 */
public class CodeLensRegistrationOptions {

}
