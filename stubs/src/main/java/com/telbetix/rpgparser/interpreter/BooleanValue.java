/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

/** An indicator value: "1" when on, "0" when off. */
public class BooleanValue extends Value {
    public static final Companion Companion = new Companion();
    private static final BooleanValue TRUE = new BooleanValue(true);
    private static final BooleanValue FALSE = new BooleanValue(false);
    private final boolean value;

    private BooleanValue(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public StringValue asString() {
        return new StringValue(value ? "1" : "0");
    }

    public static final class Companion {

        private Companion() {
        }

        public BooleanValue getTRUE() {
            return TRUE;
        }

        public BooleanValue getFALSE() {
            return FALSE;
        }
    }
}
