/*
 * Has no members at all; Gson reads any object into it and ignores every key.
 */
package com.telbetix.jardis.core.lsp.model;

public class TypeDefinitionRegistrationOptions {
}
