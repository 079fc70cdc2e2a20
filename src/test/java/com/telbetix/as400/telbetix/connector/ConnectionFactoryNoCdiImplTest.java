package com.telbetix.as400.telbetix.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.kokos.me.configuration.TelbetixConfiguration;
import com.telbetix.telbetix.connector.Connection;
import com.telbetix.telbetix.connector.TelbeTixException;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.IbmiHost;

/**
 * The connector's pool (A4P_* settings, see the pom's surefire environment) against the IBM i
 * stand-in: each pooled connection is a host session opened by JAJAC0, FUNs go over its queues.
 */
class ConnectionFactoryNoCdiImplTest {

	private static IbmiHost host;

	@BeforeAll
	static void startHost() throws Exception {
		host = new IbmiHost("127.0.0.1", Map.of("KOKOS", "secret1"));
	}

	@AfterAll
	static void stopHost() throws Exception {
		host.close();
	}

	@Test
	void pooledConnectionRunsFunsOverTheSessionQueues() throws Exception {
		ConnectionFactoryNoCdiImpl factory = new ConnectionFactoryNoCdiImpl(new TelbetixConfiguration());
		Connection connection = factory.getConnection();
		assertTrue(connection.getMetaData().contains("Environment DEV set for KOKOS"), connection.getMetaData());
		String xml = connection.createStatement().executeFun("F(TRE;A£MOPE_01A;)");
		assertTrue(xml.contains("Nome=\"QINTER\""), xml);
		// A large INPUT travels in 25 000-character parts and comes back whole in the answer.
		String unknown = connection.prepareStatement("F(EXB;NOPGM;) INPUT(" + "x".repeat(60_000) + ")").executeFun();
		assertTrue(unknown.contains("Program NOPGM not found"), unknown);
		connection.close();
		// A closed handle refuses new statements.
		assertThrows(TelbeTixException.class, connection::createStatement);
		// The closed handle gave the session back to the pool: the next borrow reuses it.
		Connection again = factory.getConnection();
		assertEquals("KOKOS", again.getUsername());
		// Only the reused session is open.
		assertEquals(1, host.getOpenSessions());
		again.close();
		factory.shutdown();
		// Shutting down the factory closes its pooled sessions on the host.
		assertEquals(0, host.getOpenSessions());
	}
}
