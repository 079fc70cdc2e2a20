package com.telbetix.telbetix.connector;

/**
 * A statement bound to one FUN.
 */
public interface PreparedStatement extends Statement {

	/**
	 * Runs the FUN this statement was prepared with, unlike the inherited executeFun(String).
	 */
	String executeFun() throws TelbeTixException;
}
