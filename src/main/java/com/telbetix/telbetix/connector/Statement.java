package com.telbetix.telbetix.connector;

/**
 * Executes FUNs on a connection and returns the host's answer (XML).
 */
public interface Statement {

	/**
	 * Returns the host's answer as XML text. A failed call raises TelbeTixException.
	 */
	String executeFun(String fun) throws TelbeTixException;

	void close() throws TelbeTixException;
}
