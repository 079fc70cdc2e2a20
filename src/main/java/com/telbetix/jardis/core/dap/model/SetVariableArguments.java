/*
 * Names the variable to change within the container given by variablesReference; value is the new
 * value, given as text.
 */
package com.telbetix.jardis.core.dap.model;

/**
 * Arguments of the setVariable request.
 */
public class SetVariableArguments {
    private int variablesReference;
    private String name;
    private String value;

    public int getVariablesReference() {
        return variablesReference;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
