/*
 * Mutable retry and stopOnError flags for a flow, both false until set; Loa11Script.getFlowSetup
 * fills them.
 */
package com.telbetix.kokos.model;

public class FlowSetup {

  private boolean retry;
  private boolean stopOnError;

  public boolean isRetry() {
    return retry;
  }

  public boolean isStopOnError() {
    return stopOnError;
  }

  public void setStopOnError(boolean stopOnError) {
    this.stopOnError = stopOnError;
  }

  public void setRetry(boolean retry) {
    this.retry = retry;
  }

}
