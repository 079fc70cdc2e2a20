/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

/** A string without a declared length. */
public class UnlimitedStringValue extends Value {
    private final String value;

    public UnlimitedStringValue(String value) {
        this.value = value;
    }

    @Override
    public StringValue asString() {
        return new StringValue(value, true);
    }
}
