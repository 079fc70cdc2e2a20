package Telbetix.smeui.uiresource.utility;

import Telbetix.smeui.uiresource.connector.ResourceURI;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resource addresses (telbetix://path) and the translation of the Windows paths they carry: the
 * provider paths are "windows-prefix=local-prefix" pairs parted by ";".
 */
public class UIResourceUtility {

	public static final String SCHEME = "telbetix://";
	/**
	 * LinkedHashMap keeps the pairs in the order given, so the first matching prefix in that order
	 * wins.
	 */
	private static final Map<String, String> PROVIDER_PATHS = new LinkedHashMap<String, String>();

	public static void setProviderPaths(String aPaths) {
		// Every call replaces all earlier pairs. A null aPaths throws only after the map has
		// already been cleared.
		PROVIDER_PATHS.clear();
		for (String vPair : aPaths.split(";")) {
			int vEq = vPair.indexOf('=');
			// A pair without '=', or one that starts with '=', is skipped. A repeated prefix keeps
			// its first position but takes the later value.
			if (vEq > 0) {
				PROVIDER_PATHS.put(vPair.substring(0, vEq).trim(), vPair.substring(vEq + 1).trim());
			}
		}
	}

	public static boolean isValidTelbetixUrl(String aUrl) {
		return aUrl != null && aUrl.toLowerCase().startsWith(SCHEME);
	}

	/** The path of a resource address, its Windows prefix translated when a provider path matches. */
	public static ResourceURI decodeFileUri(String aUrl) {
		// Text without the scheme is used as the path itself.
		String vPath = isValidTelbetixUrl(aUrl) ? aUrl.substring(SCHEME.length()) : aUrl;
		for (Map.Entry<String, String> vEntry : PROVIDER_PATHS.entrySet()) {
			// The match ignores case. Example: "C:\Data=/mnt/data" turns "c:\data\x.txt" into
			// "/mnt/data/x.txt". Backslashes become '/' only when a prefix matched.
			if (vPath.toLowerCase().startsWith(vEntry.getKey().toLowerCase())) {
				vPath = (vEntry.getValue() + vPath.substring(vEntry.getKey().length())).replace('\\', '/');
				break;
			}
		}
		return new ResourceURI(vPath);
	}
}
