/*
 * Three resource operation kinds, named in lower case, which Gson's default enum handling writes
 * by name.
 */
package com.telbetix.jardis.core.lsp.model;

public enum ResourceOperationKind {
	create,
	rename,
	delete;

}
