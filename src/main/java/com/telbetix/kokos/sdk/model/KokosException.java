/*
 * Checked exception with the three usual constructors, so callers must catch or declare it and may
 * wrap an underlying cause.
 */
package com.telbetix.kokos.sdk.model;

/**
 * Checked exception of the SDK.
 */
public class KokosException extends Exception {

    public KokosException(String message) {
        super(message);
    }

    public KokosException(String message, Throwable cause) {
        super(message, cause);
    }

    public KokosException(Throwable cause) {
        super(cause);
    }
}
