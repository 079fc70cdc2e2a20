/*
 * Wraps one AS400ConnectionPool bound to a single configured server and user, and hands out
 * connections from it. Construction validates the credentials, pre-fills the pool and applies
 * size, inactivity and cleanup limits. Afterwards provideConnection picks the secure or plain
 * pooled path from the SSL setting, and close returns connections to the same pool.
 * provideUnpooledConnection instead opens and signs on a standalone connection for caller-supplied
 * credentials, outside the pool. Security errors are mapped to AuthorizationException, other
 * failures to CommunicationException or RuntimeException.
 */
package com.telbetix.as400.connector;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400ConnectionPool;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.SecureAS400;
import com.telbetix.as400.connector.conf.AS400ConnectionPoolConfiguration;
import com.telbetix.as400.connector.conf.Credentials;
import com.telbetix.as400.connector.conf.SSLConfig;
import com.telbetix.as400.connector.exceptions.AuthorizationException;
import com.telbetix.as400.connector.exceptions.CommunicationException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialsConnectionPool {
	private static final Logger LOGGER = LoggerFactory.getLogger(CredentialsConnectionPool.class);

	private final Credentials credentials;
	private final SSLConfig sslConfig;
	private final AS400ConnectionPoolConfiguration poolConfiguration;

	private final AS400ConnectionPool pool;

	public CredentialsConnectionPool(Credentials credentials, final SSLConfig sslConfig,
			final AS400ConnectionPoolConfiguration poolConfiguration) {
		super();
		this.credentials = credentials;
		this.sslConfig = sslConfig;
		this.poolConfiguration = poolConfiguration;

		try {
			// Credentials are checked before any connection is opened; a failure here, like any
			// fill or limit-setting error, is rethrown as RuntimeException.
			credentials.validate();

			pool = new AS400ConnectionPool();
			// Opens getAs400ConnectionPoolConnections connections up front under the configured
			// server and user, the same key later used for retrieval and counting.
			pool.fill(credentials.getServer(), credentials.getUser(), credentials.getPassword().toCharArray(),
					3, poolConfiguration.getAs400ConnectionPoolConnections());
			pool.setMaxConnections(poolConfiguration.getAs400ConnectionPoolMaxConnections());
			pool.setMaxInactivity(poolConfiguration.getAs400ConnectionPoolMaxInactivity());
			pool.setCleanupInterval(poolConfiguration.getAs400ConnectionPoolCleanupInterval());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The count arguments are evaluated before the debug call, so both pool queries run even when
	 * debug output is disabled.
	 */
	public void logPoolStatus() {
		if (pool != null) {
			LOGGER.debug("Active connections: {}", getActiveConnectionCount());
			LOGGER.debug("Available connections: {} ", getAvailableConnectionCount());
		}
	}

	/**
	 * Return total number of active connections or 0 if the AS400ConnectionPool is
	 * not initialized
	 * 
	 * @return total number of active connections or 0 if the AS400ConnectionPool is
	 *         not initialized
	 */
	public int getActiveConnectionCount() {
		int result = 0;

		if (pool != null) {
			result = pool.getActiveConnectionCount(credentials.getServer(), credentials.getUser());
		}

		return result;
	}

	/**
	 * Return total number of available connections or 0 if the AS400ConnectionPool
	 * is not initialized
	 * 
	 * @return total number of available connections or 0 if the AS400ConnectionPool
	 *         is not initialized
	 */
	public int getAvailableConnectionCount() {
		int result = 0;

		if (pool != null) {
			result = pool.getAvailableConnectionCount(credentials.getServer(), credentials.getUser());
		}

		return result;
	}

	public AS400 provideUnpooledConnection(final String server, final String user, final String password) {
		AS400 as400;
		// The SSL check tolerates a null sslConfig, falling back to a plain AS400; the caller's
		// server, user and password are used, not the pool credentials.
		if (sslConfig != null && sslConfig.isSslEnabled()) {
			as400 = new SecureAS400(server, user, password.toCharArray());
		} else {
			as400 = new AS400(server, user, password.toCharArray());
		}

		try {
			// Signing on immediately makes bad credentials fail here as AuthorizationException,
			// while I/O problems become RuntimeException.
			as400.validateSignon();
			return as400;
		} catch (AS400SecurityException e) {
			throw new AuthorizationException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public AS400 provideConnection() {
		AS400 as400;
		if (sslConfig != null && sslConfig.isSslEnabled()) {
			as400 = retrieveSecureAS400();
		} else {
			as400 = retrieveAS400();
		}
		return as400;
	}

	private AS400 retrieveSecureAS400() {
		try {
			return pool.getSecureConnection(credentials.getServer(), credentials.getUser(),
					credentials.getPassword().toCharArray());
		} catch (Exception e) {
			LOGGER.error("Error getting as400 connection with server {} and user {}", credentials.getServer(),
					credentials.getUser(), e);

			// Only the immediate cause is inspected: a wrapped AS400SecurityException becomes
			// AuthorizationException carrying that cause, and anything else becomes
			// CommunicationException carrying the original exception.
			Throwable cause = e.getCause();
			if (cause instanceof AS400SecurityException) {
				throw new AuthorizationException(cause);
			}

			throw new CommunicationException(e);
		}
	}

	private AS400 retrieveAS400() {
		try {
			return pool.getConnection(credentials.getServer(), credentials.getUser(),
					credentials.getPassword().toCharArray());
		} catch (Exception e) {
			LOGGER.error("Error getting as400 connection with server {} and user {}", credentials.getServer(),
					credentials.getUser(), e);

			// Same mapping as the secure path, so callers see the same exception types whether SSL
			// is on or off.
			Throwable cause = e.getCause();
			if (cause instanceof AS400SecurityException) {
				throw new AuthorizationException(cause);
			}

			throw new CommunicationException(e);
		}
	}

	/**
	 * Close pooled connection releasing resources
	 * 
	 * @param as400 pooled connection
	 */
	public void close(AS400 as400) {
		// A null connection is ignored, and a failure returning it to the pool is only logged, so
		// close does not propagate return errors to the caller.
		if (as400 != null) {
			try {
				pool.returnConnectionToPool(as400);
			} catch (Exception exc) {
				LOGGER.error("Error closing connection with as400: {}", as400, exc);
			}
		}
	}

	public AS400ConnectionPoolConfiguration getPoolConfiguration() {
		return poolConfiguration;
	}

}
