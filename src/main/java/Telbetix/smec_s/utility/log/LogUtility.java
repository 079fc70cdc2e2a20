/*
 * Stores the log base path in one static field, which stays null until set.
 */
package Telbetix.smec_s.utility.log;

/** Where the log files go. */
public class LogUtility {

	private static String iLogBasePath;

	public static void setLogBasePath(String aPath) {
		iLogBasePath = aPath;
	}

	public static String getLogBasePath() {
		return iLogBasePath;
	}
}
