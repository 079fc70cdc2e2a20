package com.telbetix.as400.telbetix.connector;

/**
 * Settings of a connection pool: the host, the user and environment of its sessions, the pool sizes
 * (null for the defaults) and the optional request logger.
 */
public interface Configuration {

	String getServerName();

	String getUserName();

	String getPassword();

	String getEnvironment();

	Integer getCCSID();

	SSLStatus getSslStatus();

	/**
	 * May be null; QueueHandler skips request logging when no logger is set.
	 */
	Logger getLogger();

	Integer getMinIdle();

	Integer getMaxIdle();

	Integer getMaxTotal();
}
