package com.telbetix.kokos.sdk.exception;

/**
 * Thrown when a FUN asks for something in a form the service can't accept.
 */
public class KokosBadRequestException extends Exception {

    /**
     * Extends Exception directly, so a catch of KokosServiceException does not catch it.
     */
    public KokosBadRequestException(String message) {
        super(message);
    }
}
