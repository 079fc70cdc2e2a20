/*
 * Wraps an array of InsertTextMode values, which is null until set and kept as the reference
 * given.
 */
package com.telbetix.jardis.core.lsp.model;

public class InsertTextModeSupport {
  private InsertTextMode[] valueSet;

  public InsertTextModeSupport() { }

  public InsertTextMode[] getValueSet() {
    return valueSet;
  }

  public void setValueSet(InsertTextMode[] valueSet) {
    this.valueSet = valueSet;
  }

}
