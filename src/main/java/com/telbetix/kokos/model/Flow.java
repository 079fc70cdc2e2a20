/*
 * Plain mutable holder pairing a list of fun strings with a FlowSetup; both fields stay null until
 * their setters run.
 */
package com.telbetix.kokos.model;

import java.util.List;

public class Flow {
  private List<String> fun;
  private FlowSetup setup;

  public void setFun(List<String> fun) {
    this.fun = fun;
  }

  public void setSetup(FlowSetup setup) {
    this.setup = setup;
  }

  public FlowSetup getSetup() {
    return setup;
  }

  public List<String> getFun() {
    return fun;
  }
}
