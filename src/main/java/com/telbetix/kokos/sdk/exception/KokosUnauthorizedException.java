package com.telbetix.kokos.sdk.exception;

/**
 * A call without a valid session or token.
 */
public class KokosUnauthorizedException extends Exception {
    /**
     * Extends Exception directly, outside the KokosServiceException family.
     */
    public KokosUnauthorizedException(String message) {
        super(message);
    }
}
