/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

public class IntValue extends Value {
    public static final Companion Companion = new Companion();
    private static final IntValue ZERO = new IntValue(0);
    private static final IntValue ONE = new IntValue(1);
    private final long value;

    public IntValue(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public StringValue asString() {
        return new StringValue(Long.toString(value));
    }

    @Override
    public IntValue asInt() {
        return this;
    }

    public static final class Companion {

        private Companion() {
        }

        public IntValue getZERO() {
            return ZERO;
        }

        public IntValue getONE() {
            return ONE;
        }
    }
}
