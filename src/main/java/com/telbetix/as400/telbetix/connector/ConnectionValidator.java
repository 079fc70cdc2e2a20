package com.telbetix.as400.telbetix.connector;

import com.telbetix.telbetix.connector.Connection;

/**
 * A pooled connection is valid while its host session is open.
 */
public class ConnectionValidator {

	public boolean test(Connection connection) {
		try {
			return !connection.isClosed();
		} catch (Exception e) {
			return false;
		}
	}
}
