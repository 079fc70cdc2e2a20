/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

public class StringValue extends Value {
    public static final Companion Companion = new Companion();
    private final String value;
    private final boolean varying;

    public StringValue(String value, boolean varying) {
        this.value = value;
        this.varying = varying;
    }

    public StringValue(String value) {
        this(value, true);
    }

    public String getValue() {
        return value;
    }

    public boolean getVarying() {
        return varying;
    }

    @Override
    public StringValue asString() {
        return this;
    }

    public UnlimitedStringValue asUnlimitedString() {
        return new UnlimitedStringValue(value);
    }

    public static final class Companion {

        private Companion() {
        }

        /** The text cut or padded with blanks to the length, as a fixed-length string. */
        public StringValue padded(String value, int length) {
            String text = value.length() > length ? value.substring(0, length) : value + " ".repeat(length - value.length());
            return new StringValue(text, false);
        }
    }
}
