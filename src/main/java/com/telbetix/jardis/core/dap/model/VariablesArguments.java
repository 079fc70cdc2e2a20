package com.telbetix.jardis.core.dap.model;

/**
 * Arguments of the variables request.
 */
public class VariablesArguments {
    /**
     * A reference from a Scope, Variable or evaluate result, with a value above 0.
     */
    private int variablesReference;

    public int getVariablesReference() {
        return variablesReference;
    }
}
