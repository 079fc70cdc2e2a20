/*
 * Registration refused because the name exists; a subtype of the authentication failure.
 */
package com.telbetix.kokos.auth.exception;

public class UserAlreadyRegisteredException extends KokosAuthenticationException {
    public UserAlreadyRegisteredException(String message) {
        super(message);
    }
}
