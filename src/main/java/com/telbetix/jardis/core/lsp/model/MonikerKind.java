/*
 * Two moniker kinds, which Gson's default enum handling writes to JSON by name.
 */
package com.telbetix.jardis.core.lsp.model;

public enum MonikerKind {
	export,
	local;

}
