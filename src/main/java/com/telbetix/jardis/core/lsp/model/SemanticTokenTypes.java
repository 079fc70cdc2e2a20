/*
 * Nineteen token type names. Under Gson's default enum handling, each JSON string is the
 * constant's exact name, enuminterface included.
 */
package com.telbetix.jardis.core.lsp.model;

public enum SemanticTokenTypes {
	type,
	enuminterface,
	struct,
	typeParameter,
	parameter,
	variable,
	property,
	enumMember,
	event,
	function,
	method,
	macro,
	keyword,
	modifier,
	comment,
	string,
	number,
	regexp,
	operator;

}
