/*
 * One entry of a variables answer, holding name, value and type as strings.
 */
package com.telbetix.jardis.core.dap.model;

/**
 * A variable shown by the client; a structured one has children under variablesReference.
 */
public class Variable {
    private String name;
    private String value;
    private String type;
    /**
     * Zero means the variable has no children; a positive number is the reference that a later
     * variables request passes to list them.
     */
    private int variablesReference;
    /**
     * Count of named children, which a client may use to page through them.
     */
    private int namedVariables;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getVariablesReference() {
        return variablesReference;
    }

    public void setVariablesReference(int variablesReference) {
        this.variablesReference = variablesReference;
    }

    public int getNamedVariables() {
        return namedVariables;
    }
}
