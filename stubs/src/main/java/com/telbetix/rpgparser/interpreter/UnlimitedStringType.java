/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

/** A string without a declared length. */
public class UnlimitedStringType extends Type {

    @Override
    public String toString() {
        return "unlimited";
    }
}
