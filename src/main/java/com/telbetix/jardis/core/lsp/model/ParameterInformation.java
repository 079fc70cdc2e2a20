/*
 * Declares no fields or methods, so an instance carries nothing.
 */
package com.telbetix.jardis.core.lsp.model;

public class ParameterInformation {

}
