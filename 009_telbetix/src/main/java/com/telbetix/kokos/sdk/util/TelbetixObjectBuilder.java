/*
 * Builds a TelbetixObject through chained setters. The constructor gives type, parameter and code
 * empty-string defaults, and tpk sets all three together while k sets code alone.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixObject;

public class TelbetixObjectBuilder {
  private final TelbetixObject object;

  private TelbetixObjectBuilder() {
    this.object = new TelbetixObject();
    this.object.setType("");
    this.object.setParameter("");
    this.object.setCode("");
  }

  public static TelbetixObjectBuilder builder() {
    return new TelbetixObjectBuilder();
  }

  public TelbetixObject build() {
    return this.object;
  }

  public TelbetixObjectBuilder tpk(String type, String parameter, String code) {
    this.object.setType(type);
    this.object.setParameter(parameter);
    this.object.setCode(code);
    return this;
  }

  /**
   * Changes only code, leaving type and parameter as they were.
   */
  public TelbetixObjectBuilder k(String code) {
    this.object.setCode(code);
    return this;
  }

  public TelbetixObjectBuilder value(String value) {
    this.object.setText(value);
    return this;
  }

  public TelbetixObjectBuilder leaf(boolean leaf) {
    // Stores the flag as the string "Yes" or "No", not as a boolean.
    this.object.setLeaf(leaf ? "Yes" : "No");
    return this;
  }

  public TelbetixObjectBuilder exec(String exec) {
    this.object.setExec(exec);
    return this;
  }

  public TelbetixObjectBuilder i(String i) {
    this.object.setI(i);
    return this;
  }
}
