package com.telbetix.telbetix.connector;

/**
 * The connection itself failed (it cannot be opened, or it broke): a pool discards such a connection.
 */
public class TelbetixConnectionException extends TelbeTixException {

	/**
	 * This subclasses TelbeTixException, so a catch of the base type also catches it. Catch this
	 * type first to handle connection failures separately.
	 */
	private static final long serialVersionUID = 1L;

	public TelbetixConnectionException(String message) {
		super(message);
	}

	public TelbetixConnectionException(Throwable cause) {
		super(cause);
	}
}
