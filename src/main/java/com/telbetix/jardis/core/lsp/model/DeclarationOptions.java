/*
 * Declares a class with no fields or methods of its own.
 */
package com.telbetix.jardis.core.lsp.model;

public class DeclarationOptions {

}
