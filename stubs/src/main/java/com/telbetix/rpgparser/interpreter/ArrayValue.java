/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

import java.util.List;

/** The elements of an array variable, numbered from 1 as in RPG. */
public class ArrayValue extends Value {
    private final List<Value> elements;
    private final Type elementType;

    public ArrayValue(List<Value> elements) {
        this(elements, null);
    }

    public ArrayValue(List<Value> elements, Type elementType) {
        this.elements = elements;
        this.elementType = elementType;
    }

    public List<Value> elements() {
        return elements;
    }

    public Type getElementType() {
        return elementType;
    }

    public Value getElement(int index) {
        return elements.get(index - 1);
    }

    public void setElement(int index, Value value) {
        elements.set(index - 1, value);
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
