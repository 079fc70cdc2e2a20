/*
 * Checked exception for a failed HTTP call to another micro executor: a send error or rejected
 * status.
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
}
