package com.telbetix.kokos.as400proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.IbmiHost;

/**
 * me-java-as400proxy started by its Main: /workz signs on as the service user (the A4P_* settings of
 * the pom's surefire environment), runs F(TRE;A£MOPE_01A;) on the IBM i stand-in and reports.
 */
class MainTest {

	@Test
	void workzReportsTheHostChecks() throws Exception {
		Path home = MicroExecutorTestSupport.newHome();
		int port = MicroExecutorTestSupport.freePort();
		MicroExecutorTestSupport.writeMeConfig(home, "me-java-as400proxy", port, "");
		// The host takes sign-ons only from the users in this map, so the service user set in the
		// A4P_* environment must appear in it.
		IbmiHost host = new IbmiHost("127.0.0.1", Map.of("KOKOS", "secret1"));
		MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);

		HttpResponse<String> up = MicroExecutorTestSupport.get(port, "/workz");
		assertEquals(200, up.statusCode(), up.body());
		assertTrue(up.body().startsWith("{\"status\":\"UP\""), up.body());
		assertTrue(up.body().contains("\"name\":\"QINTER\""), up.body());
		// The check's session is closed again once the answer is sent.
		for (int i = 0; i < 50 && host.getOpenSessions() > 0; i++)
			Thread.sleep(100);
		// Polling allows up to 5 s (50 × 100 ms) for the session to be closed once the response
		// has been sent.
		assertEquals(0, host.getOpenSessions());

		// A single subsystem reporting a warning is enough to turn the overall status from UP to
		// DEGRADED.
		host.setSubsystem("QBATCH", "WARNING: jobs queued");
		String degraded = MicroExecutorTestSupport.get(port, "/workz").body();
		assertTrue(degraded.startsWith("{\"status\":\"DEGRADED\""), degraded);
		// With every subsystem ended or failed, the status becomes DOWN.
		host.setSubsystem("QINTER", "ENDED");
		host.setSubsystem("QBATCH", "FAILED");
		assertTrue(MicroExecutorTestSupport.get(port, "/workz").body().startsWith("{\"status\":\"DOWN\""));

		// An unreachable host does not give a DOWN status: the check itself fails, and the route
		// answers 500 with an error body.
		host.close();
		HttpResponse<String> unreachable = MicroExecutorTestSupport.get(port, "/workz");
		assertEquals(500, unreachable.statusCode());
		assertTrue(unreachable.body().startsWith("{\"error\": "), unreachable.body());
	}
}
