/*
 * Fronts a single AS400 connection pool for login, password change, FUN execution, ping and
 * logout. The constructor builds a CredentialsConnectionPool and one FunHandler around it. Only
 * when SSL is enabled does it then create the custom trust store. Every later operation shares
 * this pool and handler. Session-based calls check initialization, log pool status and delegate to
 * the FunHandler, while login and password change wrap it in a fresh per-call handler that targets
 * the configured server.
 */
package com.telbetix.as400.connector;

import com.telbetix.as400.connector.conf.AS400ConnectionPoolConfiguration;
import com.telbetix.as400.connector.conf.Credentials;
import com.telbetix.as400.connector.conf.FunResponse;
import com.telbetix.as400.connector.conf.LoginResponse;
import com.telbetix.as400.connector.conf.SSLConfig;
import com.telbetix.as400.connector.operations.ChangePasswordHandler;
import com.telbetix.as400.connector.operations.FunHandler;
import com.telbetix.as400.connector.operations.LoginHandler;
import com.telbetix.as400.connector.ssl.SSLManager;

import java.security.KeyStoreException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionManager.class);

	private final Credentials credentials;
	private final SSLConfig sslConfig;
	private final FunHandler funHandler;
	private final CredentialsConnectionPool pool;

	public ConnectionManager(final Credentials credentials, final SSLConfig sslConfig,
			final AS400ConnectionPoolConfiguration poolConfiguration) {
		super();
		this.credentials = credentials;
		this.sslConfig = sslConfig;

		// Any failure building the pool or handler, including failed credential validation inside
		// the pool, surfaces as an unchecked RuntimeException, so no half-built manager is
		// returned.
		try {
			pool = new CredentialsConnectionPool(credentials, sslConfig, poolConfiguration);
			funHandler = new FunHandler(pool);

			LOGGER.info("ConnectionManager initialized, useSSL: {}", sslConfig.isSslEnabled());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// The trust store is created after the pool has already been filled; a KeyStoreException
		// is logged and rethrown unchecked, aborting construction.
		if (sslConfig.isSslEnabled()) {
			try {
				SSLManager.createCustomTrustStore(sslConfig);
			} catch (KeyStoreException e) {
				LOGGER.error("Error while initializing SSL Configuration", e);

				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Called first by each session operation below; the connection count getters skip it.
	 */
	private void validate() {
		if (pool == null) {
			throw new RuntimeException("ConnectionManager not initialized");
		}
	}

	public LoginResponse login(final String user, final String password, final String env, final Integer CCSID,
			String applicationUser) {
		return login(user, password, env, CCSID, applicationUser, null);
	}

	public LoginResponse login(final String user, final String password, final String env, final Integer CCSID,
			String applicationUser, final String loginSessionId) {
		// An application user equal to the login user, ignoring case, is blanked: user "ABC" with
		// applicationUser "abc" reaches the handler as "", while a null application user passes
		// through unchanged.
		if (applicationUser != null && applicationUser.equalsIgnoreCase(user)) {
			applicationUser = "";
		}

		validate();
		LOGGER.info(
				"Login for Server: {}, User: {}, Env: {}, CCSID: {}, Application User: {}, SSL: {}, LoginSessionId: {}",
				credentials.getServer(), user, env, CCSID, applicationUser, sslConfig, loginSessionId);
		// A new LoginHandler is built per call around the shared FunHandler and is always given
		// the configured server, not a caller-chosen one.
		LoginHandler loginHandler = new LoginHandler(funHandler);
		return loginHandler.login(credentials.getServer(), user, password, env, CCSID, applicationUser, loginSessionId);
	}

	public void changePassword(final String user, final String oldPassword, final String newPassword) throws Exception {
		validate();
		LOGGER.info("Change password for User: {}", user);
		ChangePasswordHandler changePasswordHandler = new ChangePasswordHandler(funHandler);
		changePasswordHandler.changePassword(user, oldPassword, newPassword, credentials.getServer());
	}

	public FunResponse execFun(final String sessionId, final Integer CCSID, final String fun, Integer timeout) {
		validate();
		LOGGER.info("Execute FUN {}", fun);
		pool.logPoolStatus();

		return funHandler.invokeFun(fun, sessionId, CCSID, timeout);
	}

	public void executePing(final String sessionId, final Integer CCSID) {
		validate();
		LOGGER.debug("Execute ping on sessionId {}", sessionId);
		pool.logPoolStatus();

		funHandler.ping(sessionId, CCSID);
	}

	public boolean logout(final String sessionId, final Integer CCSID) {
		validate();
		LOGGER.info("Logout for SessionID: {}", sessionId);
		pool.logPoolStatus();

		// Returns true whenever disconnect returns normally; this method has no path that returns
		// false.
		funHandler.disconnect(sessionId, CCSID);
		LOGGER.info("Logout for SessionID {} successful", sessionId);
		return true;
	}

	/**
	 * Reads the pool directly without validate(), reporting counts for the configured server and
	 * user only.
	 */
	public int getAS400ActiveConnectionsCount() {
		return pool.getActiveConnectionCount();
	}

	public int getAS400AvailableConnectionCount() {
		return pool.getAvailableConnectionCount();
	}

	public Credentials getCredentials() {
		return credentials;
	}
}
