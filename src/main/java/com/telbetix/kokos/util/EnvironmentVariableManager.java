/*
 * Expands ${NAME} placeholders in a string. resolveVariables takes HOME and FILE_SEPARATOR from
 * JVM system properties, and resolveRuntimeVariables takes RUNTIME.USER from the given user. Both
 * fall back to the process environment and leave names they cannot resolve untouched.
 */
package com.telbetix.kokos.util;

import com.telbetix.kokos.sdk.model.KokosUser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnvironmentVariableManager {

	/**
	 * The lazy group stops at the first closing brace, so "${A}/${B}" gives two matches, A and B,
	 * not one match spanning both.
	 */
	private static final String valueBetweenDollarAndCurlyBrackets = "\\$\\{(.+?)\\}";

	public static String resolveVariables(String value) {

		Pattern pattern = Pattern.compile(valueBetweenDollarAndCurlyBrackets);
		Matcher matcher = pattern.matcher(value);
		while (matcher.find()) {
			// Strips the "${" and "}", e.g. "${HOME}" of length 7 gives substring(2, 6) = "HOME";
			// the matcher keeps scanning the original text, so inserted values are not expanded
			// again.
			String variable = matcher.group(0).substring(2, matcher.group().length() - 1);
			switch (variable.trim()) {
			case "HOME":
				value = value.replace("${HOME}", System.getProperty("user.home"));
				break;
			case "FILE_SEPARATOR":
				value = value.replace("${FILE_SEPARATOR}", System.getProperty("file.separator"));
				break;
			default:
				// Any unmatched name is taken from the process environment, and the placeholder
				// is kept when that variable is not set.
				String envValue = System.getenv(variable);
				if (envValue != null) {
					value = value.replace("${" + variable + "}", envValue);
				}
				break;
			}
		}
		return value;
	}
	
	public static String resolveRuntimeVariables(String value, KokosUser user) {

		Pattern pattern = Pattern.compile(valueBetweenDollarAndCurlyBrackets);
		Matcher matcher = pattern.matcher(value);
		while (matcher.find()) {
			String variable = matcher.group(0).substring(2, matcher.group().length() - 1);
			switch (variable.trim()) {
			case "RUNTIME.USER":
				if(user != null) {
					value = value.replace("${RUNTIME.USER}", user.getUsername());
				}
				break;
			//Add here for new variables
			default:
				String envValue = System.getenv(variable);
				if (envValue != null) {
					value = value.replace("${" + variable + "}", envValue);
				}
				break;
			}
		}
		return value;
	}
}
