/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

public class NumberType extends Type {

    @Override
    public String toString() {
        return "number";
    }
}
