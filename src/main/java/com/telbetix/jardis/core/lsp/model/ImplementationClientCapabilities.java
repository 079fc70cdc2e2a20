/*
 * Declares two boolean capability fields, both false, with only a no-argument constructor.
 */
package com.telbetix.jardis.core.lsp.model;

public class ImplementationClientCapabilities {
  private boolean dynamicRegistration;
  private boolean linkSupport;

  public ImplementationClientCapabilities() { }
}
