/*
 * Checked exception for a token whose signature, format or expiry check failed, keeping the
 * library's cause.
 */
package com.telbetix.kokos.auth.exception;

public class TokenVerificationException extends Exception {
    public TokenVerificationException(String message) {
        super(message);
    }

    public TokenVerificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
