package Telbetix.smec_s.utility.lang;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine's texts by code (MSG.nnnn, LAB.nnnn…). A text not loaded is given by its default,
 * else by its code; {0}, {1}… are filled with the arguments.
 */
public class LangManager {

	private static final Map<String, String> MESSAGES = new ConcurrentHashMap<String, String>();

	public static void setMessage(String aCode, String aText) {
		MESSAGES.put(aCode, aText);
	}

	public static String getMessage(String aCode) {
		return getMsgDef(aCode, aCode, new String[] {});
	}

	public static String getMessage(String aCode, String[] aArgs) {
		return getMsgDef(aCode, aCode, aArgs);
	}

	public static String getMsgDef(String aCode, String aDefault) {
		return getMsgDef(aCode, aDefault, new String[] {});
	}

	public static String getMsgDef(String aCode, String aDefault, String[] aArgs) {
		// The text's default is used only when the code was never set. A null code throws, since
		// ConcurrentHashMap takes no null keys.
		String vText = MESSAGES.getOrDefault(aCode, aDefault);
		// Quotes are doubled so MessageFormat prints them as written. Without arguments the text
		// is returned unformatted.
		return aArgs == null || aArgs.length == 0 ? vText : MessageFormat.format(vText.replace("'", "''"), (Object[]) aArgs);
	}
}
