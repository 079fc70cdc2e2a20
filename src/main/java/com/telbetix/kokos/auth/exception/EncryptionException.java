/*
 * Checked exception for a failed password hash, with a message and an optional cause.
 */
package com.telbetix.kokos.auth.exception;

public class EncryptionException extends Exception {
    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
