package com.telbetix.jardis.core.lsp.model;

/**
 * Call hierarchy options used during static or dynamic registration.
 */
public class CallHierarchyRegistrationOptions {

}
