/*
 * Unchecked exception, so callers need not declare it; its four constructors pass message and
 * cause to RuntimeException unchanged.
 */
package com.telbetix.kokos.exceptions;

public class NotUniqueObjectException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotUniqueObjectException() {
	}

	public NotUniqueObjectException(String message) {
		super(message);
	}

	public NotUniqueObjectException(String message, Throwable cause) {
		super(message, cause);
	}

	public NotUniqueObjectException(Throwable cause) {
		super(cause);
	}

}
