/*
 * Keeps counters per session in one shared instance, creating each session's counters on its first
 * recorded call.
 */
package Telbetix.smeui.uimainmodule.session.stat;

import Telbetix.smeui.uimainmodule.session.LoocupSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Per-session counts of the FUNs and services run. */
public class SessionStatManager {

	private static final SessionStatManager INSTANCE = new SessionStatManager();
	/**
	 * Each array holds FUN count, service count and total milliseconds, by client session ID; all
	 * null sessions share one entry.
	 */
	private final Map<String, long[]> iStats = new ConcurrentHashMap<String, long[]>();

	public static SessionStatManager getInstance() {
		return INSTANCE;
	}

	private long[] stats(LoocupSession aSession) {
		return iStats.computeIfAbsent(aSession == null ? "" : aSession.getClientSessionID(), k -> new long[3]);
	}

	public void incrementNumManagedFun(LoocupSession aSession, long aMillis) {
		long[] vStats = stats(aSession);
		// Incrementing array slots is not atomic, so updates lock the array; computeIfAbsent makes
		// every thread get the same one.
		synchronized (vStats) {
			vStats[0]++;
			vStats[2] += aMillis;
		}
	}

	public void incrementNumManagedService(LoocupSession aSession, long aMillis, long aTotalMillis) {
		long[] vStats = stats(aSession);
		synchronized (vStats) {
			vStats[1]++;
			vStats[2] += aMillis;
		}
	}
}
