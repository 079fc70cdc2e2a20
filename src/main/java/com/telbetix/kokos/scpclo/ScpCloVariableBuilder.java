/*
 * Builds a ScpCloVariable by chained calls that set its code and value on one instance made with
 * the builder, and build() returns that same instance, so later calls on the builder still change
 * it.
 */
package com.telbetix.kokos.scpclo;

import com.telbetix.kokos.scpclo.model.ScpCloVariable;

public class ScpCloVariableBuilder {
    private final ScpCloVariable variable = new ScpCloVariable();

    public static ScpCloVariableBuilder builder() {
        return new ScpCloVariableBuilder();
    }

    public ScpCloVariableBuilder code(String code) {
        variable.setCod(code);
        return this;
    }

    public ScpCloVariableBuilder value(String value) {
        variable.setValue(value);
        return this;
    }

    public ScpCloVariable build() {
        return variable;
    }
}
