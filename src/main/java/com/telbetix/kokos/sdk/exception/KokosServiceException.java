package com.telbetix.kokos.sdk.exception;

/**
 * A call to a service failed.
 */
public class KokosServiceException extends Exception {

    public KokosServiceException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, for callers and stack traces.
     */
    public KokosServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
