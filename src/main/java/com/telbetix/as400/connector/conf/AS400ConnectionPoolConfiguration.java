package com.telbetix.as400.connector.conf;

/**
 * Sizes of the host connection pool: connections opened at start, the most it holds, how long
 * (ms) one may stay unused and how often (ms) the pool is cleaned.
 */
public class AS400ConnectionPoolConfiguration {

	private final int as400ConnectionPoolConnections;
	private final int as400ConnectionPoolMaxConnections;
	private final long as400ConnectionPoolMaxInactivity;
	private final long as400ConnectionPoolCleanupInterval;

	/**
	 * Values are kept as given: nothing checks that connections stays within maxConnections or
	 * that the two times are positive.
	 */
	public AS400ConnectionPoolConfiguration(int connections, int maxConnections, long maxInactivity, long cleanupInterval) {
		this.as400ConnectionPoolConnections = connections;
		this.as400ConnectionPoolMaxConnections = maxConnections;
		this.as400ConnectionPoolMaxInactivity = maxInactivity;
		this.as400ConnectionPoolCleanupInterval = cleanupInterval;
	}

	public int getAs400ConnectionPoolConnections() {
		return as400ConnectionPoolConnections;
	}

	public int getAs400ConnectionPoolMaxConnections() {
		return as400ConnectionPoolMaxConnections;
	}

	/**
	 * Milliseconds, like the cleanup interval.
	 */
	public long getAs400ConnectionPoolMaxInactivity() {
		return as400ConnectionPoolMaxInactivity;
	}

	public long getAs400ConnectionPoolCleanupInterval() {
		return as400ConnectionPoolCleanupInterval;
	}
}
