package Telbetix.smec_s.utility;

/** Communication log: logger, message code, class, request number, area and text. */
public class LogLoocup {

	public static void log(LogManager.LOGGER aLogger, String aCode, String aClass, String aRequest, String aArea, String aText) {
		LogManager.logExt(aLogger, aCode, aClass, aRequest, aArea, aText);
	}
}
