/*
 * Unchecked exception that pairs a caller's message with its cause.
 */
package com.telbetix.kokos.sdk.entity.exception;

public class EntityManagerInitException extends RuntimeException {

    public EntityManagerInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
