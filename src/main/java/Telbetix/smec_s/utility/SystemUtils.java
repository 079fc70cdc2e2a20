/*
 * Reads the separator, the working and home folders and a Linux check once, at class load.
 */
package Telbetix.smec_s.utility;

import java.io.File;

/** System properties the engine reads. */
public class SystemUtils {

	public static final String FILE_SEPARATOR = File.separator;
	public static final String USER_DIR = System.getProperty("user.dir");
	public static final String USER_HOME = System.getProperty("user.home");
	public static final boolean IS_OS_LINUX = System.getProperty("os.name", "").toLowerCase().startsWith("linux");

	/** The Windows fonts folder. */
	public static String getWinFontsDir() {
		// Falls back to C:\Windows when WINDIR is unset and joins with a backslash on every
		// system.
		return System.getenv().getOrDefault("WINDIR", "C:\\Windows") + "\\Fonts";
	}
}
