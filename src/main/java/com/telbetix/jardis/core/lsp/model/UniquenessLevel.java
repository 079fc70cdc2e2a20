/*
 * Five lowercase constants that Gson serializes under their own names.
 */
package com.telbetix.jardis.core.lsp.model;

public enum UniquenessLevel {
    document, project, group, scheme, global
}
