/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

import java.util.List;

/** The elements of an array variable. */
public class ArrayValue extends Value {
    private final List<Value> elements;

    public ArrayValue(List<Value> elements) {
        this.elements = elements;
    }

    public List<Value> elements() {
        return elements;
    }

    @Override
    public ArrayValue asArray() {
        return this;
    }

    @Override
    public StringValue asString() {
        StringBuilder text = new StringBuilder();
        elements.forEach(value -> text.append(value.asString().getValue()));
        return new StringValue(text.toString(), false);
    }
}
