package Telbetix.smeui.uimainmodule.variables;

import Telbetix.smeui.uiutilities.TelbetixImageUtility;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The variables of the engine. A text names a variable as [NAME]; [IMG:type;parameter;code] names
 * the image of an object.
 */
public class UIVariableManager {

	private static final Pattern VARIABLE = Pattern.compile("\\[([^\\[\\]]+)\\]");
	private static final Map<String, UIVariable> VARIABLES = new ConcurrentHashMap<String, UIVariable>();

	public static void addVar(UIVariable aVariable) {
		VARIABLES.put(aVariable.getCodice(), aVariable);
	}

	/** Removes aVariable, unless its code now names another variable. */
	public static void removeVar(UIVariable aVariable) {
		VARIABLES.remove(aVariable.getCodice(), aVariable);
	}

	public static UIVariable getVariable(String aCode) {
		return aCode == null ? null : VARIABLES.get(aCode);
	}

	public static boolean isVariablesInitialized() {
		return !VARIABLES.isEmpty();
	}

	/** The value of the variable aCode (written with or without brackets), or null. */
	public static String getVarValue(String aCode) {
		if (aCode == null) {
			return null;
		}
		UIVariable vVar = VARIABLES.get(aCode.startsWith("[") && aCode.endsWith("]") ? aCode.substring(1, aCode.length() - 1) : aCode);
		return vVar == null ? null : vVar.getValore();
	}

	/** The value of aCode with the variables inside it resolved. */
	public static String getSolvedVarValue(String aCode) {
		String vValue = getVarValue(aCode);
		return vValue == null ? null : resolveVariables(vValue);
	}

	public static void setVarValue(String aCode, String aValue) {
		UIVariable vVar = VARIABLES.get(aCode);
		if (vVar == null) {
			addVar(new UIVariable(aCode, aCode, "", "", aValue, "LOC"));
		} else {
			vVar.setValore(aValue);
		}
	}

	public static boolean hasVariablesInside(String aText) {
		return aText != null && VARIABLE.matcher(aText).find();
	}

	public static String resolveVariables(String aText) {
		return resolveVariables(aText, false);
	}

	/**
	 * aText with each [NAME] of a known variable replaced by its value; with aImages each
	 * [IMG:t;p;c] is replaced by the path of that object's image. Unknown names stay as written.
	 */
	public static String resolveVariables(String aText, boolean aImages) {
		if (aText == null) {
			return null;
		}
		Matcher vMatcher = VARIABLE.matcher(aText);
		StringBuilder vOut = new StringBuilder();
		while (vMatcher.find()) {
			String vName = vMatcher.group(1);
			String vValue = getVarValue(vName);
			if (vValue == null && aImages && vName.startsWith("IMG:")) {
				String[] vObj = (vName.substring(4) + ";;").split(";", -1);
				vValue = TelbetixImageUtility.getImageUrl(vObj[0], vObj[1], vObj[2], "");
				if (vValue == null) {
					vValue = "";
				}
			}
			vMatcher.appendReplacement(vOut, Matcher.quoteReplacement(vValue != null ? vValue : vMatcher.group()));
		}
		return vMatcher.appendTail(vOut).toString();
	}
}
