package com.telbetix.as400.telbetix.connector;

/**
 * Opening or closing a host session failed.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked; TelbetixConnection turns it into TelbetixConnectionException for its callers.
	 */
	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(Throwable cause) {
		super(cause);
	}
}
