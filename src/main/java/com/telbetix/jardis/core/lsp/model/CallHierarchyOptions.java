/*
 * Declares a class with no fields or methods beyond those of Object.
 */
package com.telbetix.jardis.core.lsp.model;

public class CallHierarchyOptions {

}
