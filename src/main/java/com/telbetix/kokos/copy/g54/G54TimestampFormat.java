/*
 * Chooses the timestamp style for G54Impl.getTimestamp, which switches on the constant itself and
 * not on its format string.
 */
package com.telbetix.kokos.copy.g54;

public enum G54TimestampFormat {

    UTC("UTC"),
    I31("I31");

    private final String format;

    G54TimestampFormat(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }
}
