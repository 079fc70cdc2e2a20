/*
 * Checked exception for refused logins, unknown users, wrong passwords and invalid API keys.
 */
package com.telbetix.kokos.auth.exception;

public class KokosAuthenticationException extends Exception {
    public KokosAuthenticationException(String message) {
        super(message);
    }

    public KokosAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
