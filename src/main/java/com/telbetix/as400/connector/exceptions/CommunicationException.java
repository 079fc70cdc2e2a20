package com.telbetix.as400.connector.exceptions;

/**
 * The host could not be reached or did not answer.
 */
public class CommunicationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, unlike the checked CommunicationException of the telbetix connector package.
	 */
	public CommunicationException(String message) {
		super(message);
	}

	public CommunicationException(Throwable cause) {
		super(cause);
	}
}
