/*
 * Checked exception a handler throws to fail a request; the channel sends its toString as the
 * failed response's message.
 */
package com.telbetix.jardis.core.dap.handler;

import com.telbetix.jardis.core.AuthenticationError;

public class HandlingRequestError extends Exception {
    public HandlingRequestError(String message) {
        super(message);
    }

    public HandlingRequestError(String message, Throwable cause) {
        super(message, cause);
    }

    public HandlingRequestError(Throwable cause) {
        super(cause);
    }

    /**
     * Wraps an authentication failure as the cause.
     */
    public HandlingRequestError(AuthenticationError authenticationError) {
        super(authenticationError);
    }
}
