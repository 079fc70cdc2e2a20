package com.telbetix.kokos.auth.exception;

/**
 * Unchecked, as the Google sign-in steps throw it inside completion stages.
 */
public class Oauth2GoogleException extends RuntimeException {
    public Oauth2GoogleException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause for callers to inspect.
     */
    public Oauth2GoogleException(String message, Throwable cause) {
        super(message, cause);
    }
}
