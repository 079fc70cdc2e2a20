package com.telbetix.jardis.core;

/**
 * Thrown when a session cannot be started for the credentials it carries.
 */
public class AuthenticationError extends Exception {

    /**
     * A checked exception, so code starting a session must catch or declare it.
     */
    public AuthenticationError(String message) {
        super(message);
    }
}
