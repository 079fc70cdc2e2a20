package com.telbetix.kokos.sdk.entity.exception;

/**
 * Failure of an entity repository operation; unchecked, like the other repository exceptions.
 */
public class RepositoryException extends RuntimeException {

    public RepositoryException(String message) {
        super(message);
    }

    /**
     * Keeps the cause so the underlying failure stays in the stack trace.
     */
    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
