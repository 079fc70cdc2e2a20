package com.telbetix.telbetix.connector;

/**
 * Error raised by a connector call (connection, statement or FUN execution).
 */
public class TelbeTixException extends Exception {

	private static final long serialVersionUID = 1L;

	public TelbeTixException(String message) {
		super(message);
	}

	/**
	 * Wraps a lower-level cause. Per Throwable, the message then becomes the cause's toString().
	 */
	public TelbeTixException(Throwable cause) {
		super(cause);
	}
}
