/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

/** A named piece of data of a program: a variable or a field of a data structure. */
public abstract class AbstractDataDefinition {
    private final String name;
    private final Type type;

    protected AbstractDataDefinition(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    /** The data structure that holds this definition, or null for a variable of its own. */
    public AbstractDataDefinition getParent() {
        return null;
    }
}
