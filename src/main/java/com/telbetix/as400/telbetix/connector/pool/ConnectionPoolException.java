package com.telbetix.as400.telbetix.connector.pool;

import com.telbetix.telbetix.connector.TelbetixConnectionException;

/**
 * No connection could be borrowed from the pool.
 */
public class ConnectionPoolException extends TelbetixConnectionException {

	private static final long serialVersionUID = 1L;

	/**
	 * As a TelbetixConnectionException, this is caught wherever connection failures are caught.
	 */
	public ConnectionPoolException(Throwable cause) {
		super(cause);
	}
}
