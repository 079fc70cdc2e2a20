/*
 * Two markup formats, which Gson by default writes into JSON under each constant's exact name.
 */
package com.telbetix.jardis.core.lsp.model;

public enum MarkupKind {
	plaintext,
	markdown;

}
