/*
 * Tests the connection manager against a test IBM i host on the loopback address that knows two
 * users, the manager's own service user and a second one. The checks cover the idle pool, a login
 * that opens a session, running a FUN, a ping, logout, a refused password and a password change.
 * One host and one manager are shared by every test through static fields, so a test that changes
 * host state must restore it.
 */
package com.telbetix.as400.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.as400.connector.conf.AS400ConnectionPoolConfiguration;
import com.telbetix.as400.connector.conf.Credentials;
import com.telbetix.as400.connector.conf.LoginResponse;
import com.telbetix.as400.connector.conf.SSLConfig;
import com.telbetix.as400.connector.exceptions.AuthorizationException;
import com.telbetix.as400.connector.exceptions.CommunicationException;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.IbmiHost;

/**
 * The proxy's connection manager against the IBM i stand-in: a pool of the service user's
 * connections, sessions opened by a login.
 */
class ConnectionManagerTest {

	private static IbmiHost host;
	private static ConnectionManager manager;

	@BeforeAll
	static void start() throws Exception {
		host = new IbmiHost("127.0.0.1", Map.of("KOKOS", "secret1", "MARIO", "pwd1"));
		// The manager signs on as the service user known to the host, while the tests log in as
		// the second user.
		manager = new ConnectionManager(new Credentials("127.0.0.1", "KOKOS", "secret1"), new SSLConfig(false, null),
				new AS400ConnectionPoolConfiguration(2, 4, 60_000, 60_000));
	}

	@AfterAll
	static void stop() throws Exception {
		host.close();
	}

	@Test
	void loginFunPingLogout() {
		// The pool reports two available connections before the login below opens a session.
		assertEquals(2, manager.getAS400AvailableConnectionCount());
		LoginResponse login = manager.login("MARIO", "pwd1", "PROD", 37, "MARIO");
		assertTrue(login.toXmlString().contains("Environment PROD set for MARIO"), login.toXmlString());
		String xml = manager.execFun(login.getSessionId(), 37, "F(TRE;A£MOPE_01A;)", 30).getResponse();
		assertTrue(xml.contains("Nome=\"Sessions\""), xml);
		manager.executePing(login.getSessionId(), 37);
		assertTrue(manager.logout(login.getSessionId(), 37));
		// No open sessions remain on the host after logout; this also relies on no other test
		// leaving a session open.
		assertEquals(0, host.getOpenSessions());
		// The session's queues are gone with it.
		assertThrows(CommunicationException.class, () -> manager.execFun(login.getSessionId(), 37, "F(TRE;A£MOPE_01A;)", 5));
	}

	@Test
	void wrongPasswordIsRefused() {
		// A wrong password must raise AuthorizationException rather than return a login response.
		assertThrows(AuthorizationException.class, () -> manager.login("MARIO", "wrong", "PROD", 37, null));
	}

	@Test
	void changePasswordSignsOnWithTheOldOne() throws Exception {
		manager.changePassword("MARIO", "pwd1", "pwd2");
		assertEquals("pwd2", host.getPassword("MARIO"));
		// Once changed, the old password is refused, so a second change that offers it fails.
		assertThrows(AuthorizationException.class, () -> manager.changePassword("MARIO", "pwd1", "pwd3"));
		// Putting the first password back keeps the shared host usable by loginFunPingLogout,
		// which logs in with it, whatever order the tests run in.
		manager.changePassword("MARIO", "pwd2", "pwd1");
	}
}
