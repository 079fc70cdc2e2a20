/*
 * Substitutes ${name} and ${name:=default} placeholders in a string. resolve collects the names
 * with RegexManager, builds a map from each full placeholder text to its replacement, then
 * replaces each one literally throughout the string. resolveRuntimeVariables only prepares the
 * runtime map, adding the user's username under RUNTIME.USER.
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

    public static String resolve(String value) {
        return resolve(value, null);
    }
    public static String resolveRuntimeVariables(String value, KokosUser kokosUser) {
        return resolveRuntimeVariables(value, kokosUser, new HashMap<>());
    }
    /**
     * Caller entries are added after RUNTIME.USER, so a runtime map that also holds RUNTIME.USER
     * overrides the user's username.
     */
    public static String resolveRuntimeVariables(String value, KokosUser kokosUser, Map<String, String> runtimeVariables) {
        Map<String, String> variablesMap = new HashMap<>();

        if(kokosUser != null) {
            variablesMap.put(RUNTIME_USER, kokosUser.getUsername());
        }
        variablesMap.putAll(runtimeVariables
        );
        return resolve(value, variablesMap);
    }


    public static String resolve(String value, Map<String, String> runtimeVariables) {
        List<String> variables = RegexManager.parseVariableExpression(value);
        Map<String, String> variablesWithDefault = RegexManager.parseVariableExpressionWithDefault(value);

        Map<String, String> variablesMap = new HashMap<>();

        variables.forEach( var -> {
            // Plain placeholders look in the runtime map first and fall back to
            // EnvironmentVariables; a name found in neither is left in the text unchanged, e.g.
            // ${MISSING} stays as written.
            if(runtimeVariables != null && runtimeVariables.get(var) != null) {
                variablesMap.put("${" + var + "}", runtimeVariables.get(var));
            } else {
                if(EnvironmentVariables.value.get(var) != null) {
                    variablesMap.put("${" + var + "}", EnvironmentVariables.value.get(var));
                }
            }
        });

        variablesWithDefault.forEach( (var, def) -> {
            // Placeholders with a default consult only EnvironmentVariables, not the runtime map,
            // so ${X:=1} becomes 1 whenever X is absent there.
            variablesMap.put("${" + var + ":=" + def + "}", EnvironmentVariables.value.getOrDefault(var, def));
        });

        StringBuilder newValue = new StringBuilder(value);
        for (Map.Entry<String, String> entry : variablesMap.entrySet()) {
            // Quoting input strings to prevent issues with regex special characters during replacement
            String quotedKey = Pattern.quote(entry.getKey());
            String quotedValue = Matcher.quoteReplacement(entry.getValue());

            // Use replaceAll with regex pattern
            newValue = new StringBuilder(newValue.toString().replaceAll(quotedKey, quotedValue));
        }

        return newValue.toString();
    }

}
