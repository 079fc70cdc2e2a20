/*
 * Checked exception for dispatch failures after the handler lookup: transport errors or an
 * unaccepted HTTP status, optionally carrying the cause.
 */
package com.telbetix.kokos.sdk.caller;

public class MicroExecutorServiceCallerUnhandledException extends Exception {

  private static final long serialVersionUID = 1L;

  public MicroExecutorServiceCallerUnhandledException(String message) {
    super(message);
  }
  public MicroExecutorServiceCallerUnhandledException(Exception e) {
    super(e);
  }

  public MicroExecutorServiceCallerUnhandledException(String s, Exception e) {
    super(s, e);
  }
}
