/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

/** A number of so many digits, so many of them decimals (0 digits when not declared). */
public class NumberType extends Type {
    private final int digits;
    private final int decimals;

    public NumberType() {
        this(0, 0);
    }

    public NumberType(int digits, int decimals) {
        this.digits = digits;
        this.decimals = decimals;
    }

    public int getDigits() {
        return digits;
    }

    public int getDecimals() {
        return decimals;
    }

    @Override
    public String toString() {
        return "number";
    }
}
