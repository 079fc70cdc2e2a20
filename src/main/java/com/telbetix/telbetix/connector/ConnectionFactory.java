package com.telbetix.telbetix.connector;

/**
 * Hands out connections; closing one gives it back to the factory.
 */
public interface ConnectionFactory {

	/**
	 * A failure to obtain a connection is raised as the narrower TelbetixConnectionException.
	 */
	Connection getConnection() throws TelbetixConnectionException;
}
