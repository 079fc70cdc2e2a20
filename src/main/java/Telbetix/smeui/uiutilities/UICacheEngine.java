package Telbetix.smeui.uiutilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache of FUN answers, by the request's key. Caching applies to requests whose data ask for it
 * (a Cache(Yes) in their setup); an entry lives for its time in milliseconds (default 10 minutes).
 */
public class UICacheEngine {

	/**
	 * 600000 ms is 10 minutes. It is used when no time is given or the given time is zero or
	 * negative.
	 */
	private static final long DEFAULT_TIME = 600000L;
	/**
	 * Each entry is {answer XML as String, expiry instant in ms as Long}, and getElement casts by
	 * these positions.
	 */
	private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<String, Object[]>();

	/**
	 * The key parts are joined with "|", so {"A","B"} gives the key "A|B".
	 */
	private static String key(String[] aKey) {
		return String.join("|", aKey);
	}

	public static boolean isCachingEnabled(String[] aRequestData) {
		if (aRequestData == null) {
			return false;
		}
		for (String vData : aRequestData) {
			if (vData != null && vData.toUpperCase().contains("CACHE(YES)")) {
				return true;
			}
		}
		return false;
	}

	public static String getElement(String[] aKey, String[] aRequestData) {
		Object[] vEntry = CACHE.get(key(aKey));
		// A missing or expired entry is removed and null is returned. An entry still counts while
		// its expiry equals the current millisecond.
		if (vEntry == null || (Long) vEntry[1] < System.currentTimeMillis()) {
			CACHE.remove(key(aKey));
			return null;
		}
		return (String) vEntry[0];
	}

	public static void addElement(String[] aKey, String aXml, String[] aRequestData) {
		addElement(aKey, DEFAULT_TIME, 0, aXml, aRequestData);
	}

	public static void addElement(String[] aKey, long aTime, int aLevel, String aXml, String[] aRequestData) {
		if (aXml != null) {
			// A null answer is never stored. A new answer for the same key replaces the old one
			// and restarts its time.
			CACHE.put(key(aKey), new Object[] {aXml, System.currentTimeMillis() + (aTime > 0 ? aTime : DEFAULT_TIME)});
		}
	}
}
