/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

public abstract class Value {

    public abstract StringValue asString();

    /** The value as an integer: the number its text reads as (0 when blank). */
    public IntValue asInt() {
        String text = asString().getValue().trim();
        return new IntValue(text.isEmpty() ? 0 : new java.math.BigDecimal(text).longValue());
    }

    public ArrayValue asArray() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is not an array");
    }

    @Override
    public String toString() {
        return asString().getValue();
    }
}
