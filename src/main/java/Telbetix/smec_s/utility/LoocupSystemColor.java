package Telbetix.smec_s.utility;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

/** System colours, named by a code that starts with "*" (e.g. *RED, *WHITE). */
public class LoocupSystemColor {

	/**
	 * Keys are upper-case and keep the star. Lookups trim and upper-case the code, so " *red "
	 * finds *RED.
	 */
	private static final Map<String, Color> COLORS = new LinkedHashMap<String, Color>();
	static {
		COLORS.put("*BLACK", Color.BLACK);
		COLORS.put("*WHITE", Color.WHITE);
		COLORS.put("*RED", Color.RED);
		COLORS.put("*GREEN", Color.GREEN);
		COLORS.put("*BLUE", Color.BLUE);
		COLORS.put("*YELLOW", Color.YELLOW);
		COLORS.put("*GRAY", Color.GRAY);
		COLORS.put("*ORANGE", Color.ORANGE);
		COLORS.put("*PINK", Color.PINK);
		COLORS.put("*CYAN", Color.CYAN);
		COLORS.put("*MAGENTA", Color.MAGENTA);
	}

	public static boolean isSystemColor(String aCode) {
		return aCode != null && COLORS.containsKey(aCode.trim().toUpperCase());
	}

	public static Color getSystemColorAsColor(String aCode) {
		return getSystemColorAsColor(aCode, false);
	}

	/** The colour of aCode; black when unknown and aUseDefault, else null. */
	public static Color getSystemColorAsColor(String aCode, boolean aUseDefault) {
		Color vColor = aCode == null ? null : COLORS.get(aCode.trim().toUpperCase());
		// aUseDefault matters only for a null or unknown code.
		return vColor == null && aUseDefault ? Color.BLACK : vColor;
	}

	/** The description of a system colour code: its name without the star. */
	public static String decodeColor(String aCode) {
		// Anything else gives "". Case is kept, so " *red" gives "red".
		return isSystemColor(aCode) ? aCode.trim().substring(1) : "";
	}
}
