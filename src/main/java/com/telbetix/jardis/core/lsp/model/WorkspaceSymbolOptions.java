/*
 * Declares no fields, so an instance carries no option values at all.
 */
package com.telbetix.jardis.core.lsp.model;

public class WorkspaceSymbolOptions {
	
}
