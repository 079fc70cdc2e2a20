/*
 * Hands out one shared reentrant lock per session id, so requests of the same session can run one
 * at a time.
 */
package Telbetix.smeui.uicommon.uixmlservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One lock per session id. */
public class UIXmlServiceLockManager {

	private static final UIXmlServiceLockManager INSTANCE = new UIXmlServiceLockManager();
	private final Map<String, UIXmlServiceLock> iLocks = new ConcurrentHashMap<String, UIXmlServiceLock>();

	public static UIXmlServiceLockManager getInstance() {
		return INSTANCE;
	}

	public UIXmlServiceLock getLock(String aSessionID) {
		// Atomic, so concurrent first calls share one lock; a null id throws.
		return iLocks.computeIfAbsent(aSessionID, k -> new UIXmlServiceLock());
	}
}
