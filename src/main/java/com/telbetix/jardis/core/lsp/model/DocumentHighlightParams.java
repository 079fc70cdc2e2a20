/*
 * Declares an enum type with no constants, so no instance of it can exist.
 */
package com.telbetix.jardis.core.lsp.model;

public enum DocumentHighlightParams {
}
