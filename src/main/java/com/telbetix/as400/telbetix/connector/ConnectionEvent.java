package com.telbetix.as400.telbetix.connector;

import com.telbetix.telbetix.connector.TelbeTixException;

import java.util.EventObject;

/**
 * Sent by a pooled connection when its handle is closed or when it failed; the source is the pooled
 * connection.
 */
public class ConnectionEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so the exception is not serialised with the event and reads back as null.
	 */
	private final transient TelbeTixException exception;

	public ConnectionEvent(Object source, TelbeTixException exception) {
		super(source);
		this.exception = exception;
	}

	public TelbeTixException getException() {
		return exception;
	}
}
