/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

/** A char (fixed length) or varchar (varying) string; length 0 when not declared. */
public class StringType extends Type {
    private final int length;
    private final boolean varying;

    public StringType() {
        this(0, true);
    }

    public StringType(int length, boolean varying) {
        this.length = length;
        this.varying = varying;
    }

    public int getLength() {
        return length;
    }

    public boolean getVarying() {
        return varying;
    }

    @Override
    public String toString() {
        return "char";
    }
}
