package com.telbetix.as400.connector.operations;

import com.ibm.as400.access.AS400;
import com.telbetix.as400.connector.conf.LoginResponse;
import com.telbetix.as400.connector.exceptions.CommunicationException;
import com.telbetix.as400.telbetix.connector.SSLStatus;
import com.telbetix.as400.telbetix.connector.TelbetixConnectionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs the user on (a refused password is an AuthorizationException), then opens a host session in
 * the given environment; the session stays open on the host until it is disconnected.
 */
public class LoginHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(LoginHandler.class);
	private final FunHandler funHandler;

	public LoginHandler(FunHandler funHandler) {
		this.funHandler = funHandler;
	}

	public LoginResponse login(String server, String user, String password, String env, Integer CCSID,
			String applicationUser, String loginSessionId) {
		// This connection only proves the password and tells whether it uses TLS; it is
		// disconnected at once.
		AS400 signedOn = funHandler.getPool().provideUnpooledConnection(server, user, password);
		boolean secure = signedOn.isSecure();
		signedOn.disconnectAllServices();

		TelbetixConnectionHandler handler = new TelbetixConnectionHandler();
		handler.setServer(server);
		handler.setUser(user);
		handler.setPassword(password);
		handler.setEnv(env);
		handler.setCCSID(CCSID);
		// The session connection follows the TLS setting of the sign-on connection.
		handler.setSslStatus(secure ? SSLStatus.SSL_ENABLED : SSLStatus.SSL_DISABLED);
		try {
			// Any failure opening the session, including the environment change, becomes
			// CommunicationException.
			handler.connect();
		} catch (Exception e) {
			throw new CommunicationException(e);
		}
		// The session lives in its host job: the handler's own connection is no longer needed.
		handler.getAs400().disconnectAllServices();
		LOGGER.debug("Session {} opened for {} (application user {}, login session {})", handler.getSessionId(), user,
				applicationUser, loginSessionId);
		// Both values are read from the handler after its own connection was dropped, which they
		// do not need.
		return new LoginResponse(handler.getSessionId(), handler.getResponseFromChangeEnv());
	}
}
