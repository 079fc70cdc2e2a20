package com.telbetix.kokos.sdk.exception;

/**
 * Thrown when what a FUN asks for (e.g. a service's function) doesn't exist.
 */
public class KokosNotFoundException extends KokosServiceException {

    /**
     * A KokosServiceException, so handlers for service failures catch this too.
     */
    public KokosNotFoundException(String message) {
        super(message);
    }
}
