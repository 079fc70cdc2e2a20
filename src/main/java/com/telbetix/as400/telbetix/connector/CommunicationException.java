package com.telbetix.as400.telbetix.connector;

/**
 * Writing to or reading from the session's data queues failed.
 */
public class CommunicationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked; QueueHandler wraps any failed queue read or write in it.
	 */
	public CommunicationException(Throwable cause) {
		super(cause);
	}
}
