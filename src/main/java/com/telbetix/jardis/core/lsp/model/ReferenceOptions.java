/*
 * Declares no fields or methods, so instances hold no data.
 */
package com.telbetix.jardis.core.lsp.model;

public class ReferenceOptions {

}
