/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

public class StringValue extends Value {
    private final String value;
    private final boolean varying;

    public StringValue(String value, boolean varying) {
        this.value = value;
        this.varying = varying;
    }

    public StringValue(String value) {
        this(value, true);
    }

    public String getValue() {
        return value;
    }

    public boolean getVarying() {
        return varying;
    }

    @Override
    public StringValue asString() {
        return this;
    }
}
