package com.telbetix.jardis.core.dap.model;

/**
 * A scope of a stack frame, whose variables are read through variablesReference.
 */
public class Scope {
    private String name;
    private int variablesReference;
    /**
     * No setter assigns it, so every scope is sent as not expensive.
     */
    private boolean expensive;

    public void setName(String name) {
        this.name = name;
    }

    public void setVariablesReference(int variablesReference) {
        this.variablesReference = variablesReference;
    }
}
