package Telbetix.smec_s.utility;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log front door of the engine: every message goes to java.util.logging under the logger's code.
 * Callers pass a logger (or a code), optional numeric levels and the text parts, then maybe a throwable.
 */
public class LogManager {

	/** Loggers of the engine's areas. */
	public enum LOGGER {
		ALL, BAS, G, G53, QUE, RXMLT, SERVICEPROVIDER, SET, TMNGFUN;

		public String getCode() {
			return name();
		}
	}

	/** Levels, by ordinal from the most detailed. */
	public enum LEVEL {
		DEBUG, INFO, WARN, ERR
	}

	/**
	 * Shared by all threads, and only initGlobalLog changes it.
	 */
	private static LEVEL iLevel = LEVEL.INFO;
	private static boolean iInitialized = false;

	private static void write(Level aLevel, Object[] aParts) {
		String vLogger = "Telbetix";
		StringBuilder vText = new StringBuilder();
		Throwable vThrown = null;
		for (int i = 0; aParts != null && i < aParts.length; i++) {
			Object vPart = aParts[i];
			// The first part names the logger when it is a LOGGER, or a word without blanks
			// followed by more parts: "QUE" logs under "Telbetix.QUE". A lone part is always text.
			if (i == 0 && (vPart instanceof LOGGER || (vPart instanceof String && aParts.length > 1 && !((String) vPart).contains(" ")))) {
				vLogger = "Telbetix." + vPart;
			} else if (vPart instanceof Throwable) {
				vThrown = (Throwable) vPart;
				// A throwable adds its own text only when no text came before it. A later
				// throwable replaces an earlier one.
				if (vText.length() == 0) {
					vText.append(vThrown);
				}
			} else {
				if (vText.length() > 0) {
					vText.append(' ');
				}
				vText.append(vPart);
			}
		}
		Logger.getLogger(vLogger).log(aLevel, vText.toString(), vThrown);
	}

	public static void error(Object... aParts) {
		write(Level.SEVERE, aParts);
	}

	public static void warn(Object... aParts) {
		write(Level.WARNING, aParts);
	}

	public static void info(Object... aParts) {
		write(Level.INFO, aParts);
	}

	public static void debug(Object... aParts) {
		if (isDebugMode()) {
			// Debug output is logged at INFO level, and only at debug level.
			write(Level.INFO, aParts);
		}
	}

	public static void log(Object... aParts) {
		write(Level.INFO, aParts);
	}

	public static void logExt(Object... aParts) {
		if (isLogComEnabled()) {
			write(Level.INFO, aParts);
		}
	}

	public static void logSYSOUT(Object aText) {
		write(Level.INFO, new Object[] {aText});
	}

	/** Logs the text with the milliseconds passed since aStart. */
	public static void logTime(LOGGER aLogger, String aText, long aStart) {
		write(Level.INFO, new Object[] {aLogger, aText + " (" + (System.currentTimeMillis() - aStart) + " ms)"});
	}

	public static boolean isDebugMode() {
		return iLevel == LEVEL.DEBUG;
	}

	/**
	 * Communication and technical logging are both tied to the debug level.
	 */
	public static boolean isLogComEnabled() {
		return iLevel == LEVEL.DEBUG;
	}

	public static boolean isLogTechEnabled() {
		return iLevel == LEVEL.DEBUG;
	}

	public static void initAndLogStartup() {
		logSYSOUT("Log avviato, livello " + iLevel);
	}

	public static void initGlobalLog(String aPath, LEVEL aLevel) {
		// A null level falls back to INFO.
		iLevel = aLevel != null ? aLevel : LEVEL.INFO;
	}

	public static void setIntialized(boolean aInitialized) {
		iInitialized = aInitialized;
	}
}
