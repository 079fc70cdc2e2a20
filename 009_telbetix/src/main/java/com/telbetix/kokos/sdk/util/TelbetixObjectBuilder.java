package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixObject;

public class TelbetixObjectBuilder {
  private final TelbetixObject so;

  /**
   * Type, parameter and code start empty rather than null.
   */
  private TelbetixObjectBuilder() {
    this.so = new TelbetixObject();
    this.so.setType("");
    this.so.setParameter("");
    this.so.setCode("");
  }

  public static TelbetixObjectBuilder builder() {
    return new TelbetixObjectBuilder();
  }

  public TelbetixObject build() {
    return this.so;
  }

  public TelbetixObjectBuilder tpk(String type, String parameter, String code) {
    this.so.setType(type);
    this.so.setParameter(parameter);
    this.so.setCode(code);
    return this;
  }

  public TelbetixObjectBuilder k(String code) {
    this.so.setCode(code);
    return this;
  }

  public TelbetixObjectBuilder value(String value) {
    this.so.setText(value);
    return this;
  }

  public TelbetixObjectBuilder leaf(boolean leaf) {
    // Leaf is stored as the text "Yes" or "No", not as a boolean.
    this.so.setLeaf(leaf ? "Yes" : "No");
    return this;
  }

  public TelbetixObjectBuilder exec(String exec) {
    this.so.setExec(exec);
    return this;
  }

  public TelbetixObjectBuilder i(String i) {
    this.so.setI(i);
    return this;
  }
}
