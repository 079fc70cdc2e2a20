/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

/** A variable declared by a program, with the value it starts with. */
public class DataDefinition extends AbstractDataDefinition {
    private final Value initialValue;

    public DataDefinition(String name, Type type, Value initialValue) {
        super(name, type);
        this.initialValue = initialValue;
        if (type instanceof DataStructureType ds) {
            ds.getFieldDefinitions().forEach(field -> field.setParent(this));
        }
    }

    public Value getInitialValue() {
        return initialValue;
    }
}
