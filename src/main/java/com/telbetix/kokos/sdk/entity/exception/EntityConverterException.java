package com.telbetix.kokos.sdk.entity.exception;

/**
 * A value that a converter cannot turn into a cell value, or back.
 */
public class EntityConverterException extends RuntimeException {

    /**
     * This form carries neither message nor cause, so getMessage() returns null.
     */
    public EntityConverterException() {
        super();
    }

    public EntityConverterException(String message) {
        super(message);
    }

    public EntityConverterException(String message, Throwable cause) {
        super(message, cause);
    }
}
