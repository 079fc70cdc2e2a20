package Telbetix.smec_s.utility;

import java.util.HashMap;
import java.util.Map;

/** One mutex per key, so that requests of one session are serialised. */
public class MutexProvider {

	/** A lock object to synchronise on. */
	public static class Mutex {
	}

	private final Map<String, Mutex> iMutexes = new HashMap<String, Mutex>();

	/**
	 * Synchronized, so threads asking for one key get one Mutex. Entries are never removed.
	 */
	public synchronized Mutex getMutex(String aKey) {
		return iMutexes.computeIfAbsent(aKey, k -> new Mutex());
	}
}
