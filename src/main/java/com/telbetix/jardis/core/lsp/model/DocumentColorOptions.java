/*
 * Declares an empty class with no fields, so instances carry no data.
 */
package com.telbetix.jardis.core.lsp.model;

public class DocumentColorOptions {
}
