/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

/** An array (dim(n)) of elements of one type. */
public class ArrayType extends Type {
    private final Type element;
    private final int nElements;

    public ArrayType(Type element, int nElements) {
        this.element = element;
        this.nElements = nElements;
    }

    public Type getElement() {
        return element;
    }

    public int getNElements() {
        return nElements;
    }

    @Override
    public String toString() {
        return "array";
    }
}
