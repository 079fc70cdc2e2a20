/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

/** A field of a data structure. */
public class FieldDefinition extends AbstractDataDefinition implements FieldType {
    private final Value initialValue;
    private AbstractDataDefinition parent;

    public FieldDefinition(String name, Type type, Value initialValue) {
        super(name, type);
        this.initialValue = initialValue;
    }

    public Value getInitialValue() {
        return initialValue;
    }

    @Override
    public AbstractDataDefinition getParent() {
        return parent;
    }

    void setParent(AbstractDataDefinition parent) {
        this.parent = parent;
    }
}
