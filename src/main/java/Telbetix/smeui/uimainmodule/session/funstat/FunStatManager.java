/*
 * Keeps process-wide totals in one shared instance: each service or FUN call bumps its own counter
 * and adds its milliseconds to a single time sum. Atomic counters let concurrent threads update
 * without a lock.
 */
package Telbetix.smeui.uimainmodule.session.funstat;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import java.util.concurrent.atomic.AtomicLong;

/** Counts of the FUNs and services the engine ran, and their time. */
public class FunStatManager {

	private static final FunStatManager INSTANCE = new FunStatManager();
	private final AtomicLong iServices = new AtomicLong();
	private final AtomicLong iFuns = new AtomicLong();
	/**
	 * One sum for both kinds, so it cannot be split back: a 30 ms service then a 20 ms FUN leave
	 * 50.
	 */
	private final AtomicLong iMillis = new AtomicLong();

	public static FunStatManager getInstance() {
		return INSTANCE;
	}

	public void incrementNumManagedService(long aMillis, long aTotalMillis) {
		iServices.incrementAndGet();
		iMillis.addAndGet(aMillis);
	}

	public void incrementNumManagedFun(long aMillis) {
		iFuns.incrementAndGet();
		iMillis.addAndGet(aMillis);
	}

	public void addXmlExecInfo(Object... aInfo) {
	}

	public void addFunExecInfo(Object... aInfo) {
	}
}
