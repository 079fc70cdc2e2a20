package com.telbetix.kokos.sdk.exception;

/**
 * The service could not be reached.
 */
public class KokosServiceUnavailableException extends KokosServiceException {

    /**
     * The only constructor takes a cause: the failure that left the service unreachable.
     */
    public KokosServiceUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
