/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

/** A variable declared by a program, with the value it starts with. */
public class DataDefinition {
    private final String name;
    private final Type type;
    private final Value initialValue;

    public DataDefinition(String name, Type type, Value initialValue) {
        this.name = name;
        this.type = type;
        this.initialValue = initialValue;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public Value getInitialValue() {
        return initialValue;
    }
}
