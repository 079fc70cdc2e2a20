/*
 * Unchecked exception with a fixed message that keeps the underlying cause.
 */
package com.telbetix.kokos.sdk.entity.exception;

public class DescriptionReadException extends RuntimeException {

    public DescriptionReadException(Throwable cause) {
        super("Cannot read Description annotation", cause);
    }
}
