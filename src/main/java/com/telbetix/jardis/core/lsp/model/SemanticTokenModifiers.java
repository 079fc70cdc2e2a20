/*
 * Eight token modifier names, which Gson's default enum handling writes to JSON unchanged.
 */
package com.telbetix.jardis.core.lsp.model;

public enum SemanticTokenModifiers {
	declaration,
	definition,
	readonly,
	deprecated,
	async,
	modification,
	documentation,
	defaultLibrary;

}
