/*
 * Declares no methods; it serves purely as a common type to implement.
 */
package com.telbetix.jardis.core.lsp.model;

public interface TextEditOrInsertReplaceEdit {

}
