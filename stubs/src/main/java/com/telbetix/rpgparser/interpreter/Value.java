/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

public abstract class Value {

    public abstract String asString();

    @Override
    public String toString() {
        return asString();
    }
}
