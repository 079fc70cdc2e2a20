package com.telbetix.kokos.as400proxy.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.kokos.as400proxy.model.ConnectorSession;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * Host sessions by user and app in the Redis of the machine, and in memory when Redis is down.
 */
class SessionManagerTest {

	/**
	 * The session id is what the stored sessions hang on; the expiry is set one minute past the
	 * current time.
	 */
	private static KokosUser user(String sessionId) {
		KokosUser user = new KokosUser();
		user.setSessionId(sessionId);
		user.setExpiresAt(System.currentTimeMillis() + 60_000);
		return user;
	}

	@Test
	void sessionsLiveInRedisThenInMemoryWhenRedisIsDown() throws Exception {
		MicroExecutorBaseConfiguration.getInstance().setMicroExecutorId("me-java-as400proxy");
		KeyValueDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getKeyValueDBDataSource();
		ds.setHost("127.0.0.1");
		ds.setPort("6379");
		// A session id unique to this run, so sessions left in Redis by earlier runs can't change
		// getAll's count of one.
		KokosUser user = user("s-" + System.nanoTime());
		AtomicInteger created = new AtomicInteger();
		// The counter makes the first supplied id 1000011; a second call would give 1000012, so
		// the next assertion shows the supplier ran only once.
		new SessionManager(user).getOrCreate("APP", () -> new ConnectorSession("100001" + created.incrementAndGet()));
		// Another manager of the same user finds it in Redis: the supplier is not called again.
		assertEquals("1000011", new SessionManager(user).getOrCreate("APP", () -> new ConnectorSession("X")).getSessionId());
		assertEquals(1, new SessionManager(user).getAll().size());
		new SessionManager(user).clearAll();
		assertTrue(new SessionManager(user).get("APP").isEmpty());

		// Nothing answers on port 1, so the managers built from here on keep their sessions in
		// memory.
		ds.setPort("1");
		SessionManager memory = new SessionManager(user);
		memory.save("APP", new ConnectorSession("200002"));
		// A second manager reads what the first saved, so the memory store is shared by managers
		// of the same user rather than kept per instance.
		assertEquals("200002", new SessionManager(user).get("APP").orElseThrow().getSessionId());
		assertEquals(1, memory.getAll().size());
		memory.clearAll();
		assertTrue(memory.get("APP").isEmpty());
	}
}
