/*
 * Static entry points for resolving variable expressions, each forwarding to
 * VariableDataToolManager; the class holds no state of its own.
 */
package com.telbetix.kokos.sdk.variable;

import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.tools.VariableDataToolManager;

import java.util.Map;

public class VariableManager {

    /**
     * Same as resolve(script, dataIn) with a null data map.
     */
    public static String resolve(String expression) {
        return VariableDataToolManager.resolve(expression, null);
    }

    public static String resolveRuntimeVariables(String expression, KokosUser user) {
        return VariableDataToolManager.resolveRuntimeVariables(expression, user);
    }

    /**
     * Same as the two-argument overload, but also passes dataIn along with the user.
     */
    public static String resolveRuntimeVariables(String expression, KokosUser user, Map<String, String> dataIn) {
        return VariableDataToolManager.resolveRuntimeVariables(expression, user, dataIn);
    }

    public static String resolve(String script, Map<String, String> dataIn) {
        return VariableDataToolManager.resolve(script, dataIn);
    }
}
