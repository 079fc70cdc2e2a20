/*
 * Expands ${name} and ${name:=default} placeholders in a string from optional runtime values and
 * EnvironmentVariables, replacing each placeholder literally.
 */
package com.telbetix.kokos.sdk.variable;

import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableManager {
	
	private static final String RUNTIME_USER = "RUNTIME.USER";

	public static String resolve(String expression) {
		return resolve(expression, null);
	}

	/**
	 * Supplies the user's name as RUNTIME.USER; user must be non-null.
	 */
	public static String resolveRuntimeVariables(String expression, KokosUser user) {
		Map<String, String> runtimeVariables = new HashMap<>();
		runtimeVariables.put(RUNTIME_USER, user.getUsername());
		return resolve(expression, runtimeVariables);
	}

	private static String resolve(String expression, Map<String, String> runtimeVariables) {
		List<String> vars = RegexManager.parseVariableExpression(expression);
		Map<String, String> varsWithDefault = RegexManager.parseVariableExpressionWithDefault(expression);
		Map<String, String> replacements = new HashMap<>();
		// For plain placeholders a runtime value wins over an environment value; a name found in
		// neither is left in the text unchanged.
		vars.forEach(varName -> { 
			if(runtimeVariables != null && runtimeVariables.get(varName) != null) {
				replacements.put("${" + varName + "}", runtimeVariables.get(varName));
			} else if(EnvironmentVariables.value.get(varName) != null) {
				replacements.put("${" + varName + "}", EnvironmentVariables.value.get(varName));	
			}
		});
		
		// The default form checks only environment variables, never runtime ones:
		// ${HOST:=localhost} becomes localhost when HOST is absent from
		// EnvironmentVariables.value.
		varsWithDefault.forEach((varName, defaultValue) -> replacements.put("${" + varName + ":=" + defaultValue + "}", EnvironmentVariables.value.getOrDefault(varName, defaultValue)));
        StringBuilder result = new StringBuilder(expression);

        // Keys are quoted and values passed through quoteReplacement, so braces, dollar signs and
        // backslashes are taken literally.
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            String pattern = Pattern.quote(entry.getKey());
            String replacementValue = Matcher.quoteReplacement(entry.getValue());
            result = new StringBuilder(result.toString().replaceAll(pattern, replacementValue));
        }

        return result.toString();
    }

}
