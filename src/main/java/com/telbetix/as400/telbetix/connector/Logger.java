package com.telbetix.as400.telbetix.connector;

/**
 * Receives each request when it is sent and again with its response and duration.
 */
public interface Logger {

	/**
	 * Called when a read starts, and again after a successful read.
	 */
	void log(Request request);
}
