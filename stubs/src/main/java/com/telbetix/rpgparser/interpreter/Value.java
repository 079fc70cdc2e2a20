/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

public abstract class Value {

    public abstract StringValue asString();

    public ArrayValue asArray() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is not an array");
    }

    @Override
    public String toString() {
        return asString().getValue();
    }
}
