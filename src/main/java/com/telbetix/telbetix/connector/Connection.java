package com.telbetix.telbetix.connector;

import com.telbetix.telbetix.connector.fun.FUN;

/**
 * A session on the host through which FUNs are executed.
 */
public interface Connection {

	Statement createStatement() throws TelbeTixException;

	/**
	 * Takes the FUN as text. The overload below takes a FUN that has already been parsed.
	 */
	PreparedStatement prepareStatement(String fun) throws TelbeTixException;

	PreparedStatement prepareStatement(FUN fun) throws TelbeTixException;

	/** What the host answered when the session was opened. */
	String getMetaData();

	String getUsername();

	/**
	 * Even checking the state can fail, so this declares TelbeTixException.
	 */
	boolean isClosed() throws TelbeTixException;

	void close() throws TelbeTixException;
}
