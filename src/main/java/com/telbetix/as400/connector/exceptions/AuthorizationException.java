package com.telbetix.as400.connector.exceptions;

/**
 * The host refused the user or password.
 */
public class AuthorizationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Wraps the library's security exception, keeping it as the cause.
	 */
	public AuthorizationException(Throwable cause) {
		super(cause);
	}
}
