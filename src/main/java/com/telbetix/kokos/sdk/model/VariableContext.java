package com.telbetix.kokos.sdk.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The session variables of an execution context, by name.
 */
public class VariableContext {

    private Map<String, String> variables = new HashMap<>();

    public Map<String, String> getVariables() {
        return variables;
    }

    /**
     * Keeps the given map itself, not a copy; null is stored as is.
     */
    public void setVariables(Map<String, String> variables) {
        this.variables = variables;
    }
}
