/*
 * Read-only flags that Jackson fills through the annotated fields; keys absent from the input
 * leave them false.
 */
package com.telbetix.kokos.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Loa11Setup {

  @JsonProperty("retry")
  private boolean retry;
  @JsonProperty("stopOnError")
  private boolean stopOnError;

  public boolean isRetry() {
    return retry;
  }

  public boolean isStopOnError() {
    return stopOnError;
  }
}
