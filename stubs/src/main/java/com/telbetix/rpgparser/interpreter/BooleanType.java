/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

/** An indicator. */
public class BooleanType extends Type {

    @Override
    public String toString() {
        return "ind";
    }
}
