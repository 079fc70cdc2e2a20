/*
 * Jackson-mapped script holding a fun list and its setup. Both start as an empty list and a
 * default Loa11Setup rather than null.
 */
package com.telbetix.kokos.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class Loa11Script {

  @JsonProperty("fun")
  private List<String> fun = new ArrayList<>();
  @JsonProperty("setup")
  private Loa11Setup setup = new Loa11Setup();

  public void setFun(List<String> fun) {
    this.fun = fun;
  }

  public List<String> getFun() {
    return fun;
  }

  public void setSetup(Loa11Setup setup) {
    this.setup = setup;
  }

  public Loa11Setup getSetup() {
    return setup;
  }

  /**
   * Copies both flags into a new FlowSetup on each call, so changing the result never alters this
   * script.
   */
  public FlowSetup getFlowSetup() {
    FlowSetup flowSetup = new FlowSetup();
    flowSetup.setRetry(setup.isRetry());
    flowSetup.setStopOnError(setup.isStopOnError());
    return flowSetup;
  }
}
