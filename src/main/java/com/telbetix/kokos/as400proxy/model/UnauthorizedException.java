/*
 * Checked exception that wraps a message and the exception that caused it.
 */
package com.telbetix.kokos.as400proxy.model;

public class UnauthorizedException extends Exception {

    public UnauthorizedException(String message, Exception cause) {
        super(message, cause);
    }

}
