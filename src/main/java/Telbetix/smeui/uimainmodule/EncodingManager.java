package Telbetix.smeui.uimainmodule;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The character encodings of the engine's codes, and the characters a code may not carry. The
 * pound sign of service codes ("B£SER_39") is written with its escape so that every encoding keeps it.
 */
public class EncodingManager {

	/**
	 * Filled only by loadEncodings; until then every code maps to UTF-8.
	 */
	private static final Map<String, String> ENCODINGS = new LinkedHashMap<String, String>();

	/** Loads the encodings: the engine's code for each, with the Java charset it stands for. */
	public static void loadEncodings() {
		ENCODINGS.put("U8", "UTF-8");
		ENCODINGS.put("IT", "Cp1252");
		ENCODINGS.put("L1", "ISO-8859-1");
	}

	public static String getCharset(String aCode) {
		return ENCODINGS.getOrDefault(aCode, "UTF-8");
	}

	/** aText without the control characters a code may not carry. */
	public static String filterForbiddenChars(String aText) {
		// Removes ASCII control characters (0 to 31 and 127); null stays null.
		return aText == null ? null : aText.replaceAll("[\\p{Cntrl}]", "");
	}
}
