package Telbetix.smec_s.utility;

/** Communication log. */
public class LogLoocup {

	/** Logs the parts: the logger first, then levels, codes, class, request and text. */
	public static void log(Object... aParts) {
		// Written only when communication logging is on, which is at debug level.
		LogManager.logExt(aParts);
	}
}
