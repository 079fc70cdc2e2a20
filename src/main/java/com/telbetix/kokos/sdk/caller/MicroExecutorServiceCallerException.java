/*
 * Checked exception for dispatch failures found before any request is sent, such as an undefined
 * handler.
 */
package com.telbetix.kokos.sdk.caller;

public class MicroExecutorServiceCallerException extends Exception {

  private static final long serialVersionUID = 1L;

  public MicroExecutorServiceCallerException(String message) {
    super(message);
  }
  public MicroExecutorServiceCallerException(Exception e) {
    super(e);
  }
}
