/*
 * Changes a host user's password over a connection opened outside the pool and signed on with the
 * old password, then disconnects that connection whether the change succeeds or fails.
 */
package com.telbetix.as400.connector.operations;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.telbetix.as400.connector.exceptions.AuthorizationException;

/**
 * Changes a user's password on the host: the user signs on with the old one first.
 */
public class ChangePasswordHandler {

	private final FunHandler funHandler;

	public ChangePasswordHandler(FunHandler funHandler) {
		this.funHandler = funHandler;
	}

	public void changePassword(String user, String oldPassword, String newPassword, String server) throws Exception {
		AS400 as400 = funHandler.getPool().provideUnpooledConnection(server, user, oldPassword);
		try {
			// A security refusal from the host becomes an AuthorizationException. Any other
			// failure propagates as thrown.
			as400.changePassword(oldPassword.toCharArray(), newPassword.toCharArray());
		} catch (AS400SecurityException e) {
			throw new AuthorizationException(e);
		} finally {
			// Runs after success or failure of the change, releasing every service of the unpooled
			// connection.
			as400.disconnectAllServices();
		}
	}
}
