package Telbetix.smeui.uiutilities.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A cache of what the engine looked up for an object, by kind (images…), type, parameter and code. */
public class UICacheUtility {

	/** The kinds of cached lookups. */
	public enum TYPE {
		/**
		 * The kind is the first part of the key, so IMG and DEC values for the same tipo,
		 * parametro and codice stay separate.
		 */
		IMG, DEC
	}

	/**
	 * A single shared instance. Its map is concurrent, so callers need no locking.
	 */
	private static final UICacheUtility INSTANCE = new UICacheUtility();
	private final Map<String, Object> iCache = new ConcurrentHashMap<String, Object>();

	public static UICacheUtility getInstance() {
		return INSTANCE;
	}

	private static String key(String aTipo, String aParametro, String aCodice, TYPE aType) {
		// Parts are joined with "|". A null part appears as "null" in the key.
		return aType + "|" + aTipo + "|" + aParametro + "|" + aCodice;
	}

	/** Caching is on for every type and parameter; switched off with -Dtelbetix.cache=false. */
	public boolean isEnabled(String aTipo, String aParametro, TYPE aType) {
		// The property is read on every call. Caching is enabled when it is unset or has any value
		// other than "false", in any case.
		return !"false".equalsIgnoreCase(System.getProperty("telbetix.cache"));
	}

	public Object getObject(String aTipo, String aParametro, String aCodice, TYPE aType) {
		return iCache.get(key(aTipo, aParametro, aCodice, aType));
	}

	public void putObject(String aTipo, String aParametro, String aCodice, Object aValue, TYPE aType) {
		// Null values are not stored, so a null from getObject means nothing is cached. Entries
		// are never removed or expired.
		if (aValue != null) {
			iCache.put(key(aTipo, aParametro, aCodice, aType), aValue);
		}
	}

	/** The cached value as text, or null. */
	public String get(String aTipo, String aParametro, String aCodice, TYPE aType) {
		Object vValue = getObject(aTipo, aParametro, aCodice, aType);
		// Any stored object is returned through its toString.
		return vValue == null ? null : vValue.toString();
	}
}
