package com.telbetix.kokos.copy.rites;

import java.util.Arrays;

/**
 * How the elements of a structure are keyed beyond sector and element (the TDSUBS code of the
 * structure file): not at all, or by the assumed object (company, then nation), falling back to blank.
 */
public enum RitesSubsectorMode {
    None(""),
    AssumeObjectFallbackBlank("1");

    private final String code;

    RitesSubsectorMode(String code) {
        this.code = code;
    }

    /** An unknown code counts as None. */
    public static RitesSubsectorMode fromCode(String code) {
        // Null and blank both map to None, whose code is ""; blanks around "1" are ignored.
        String trimmed = code == null ? "" : code.trim();
        return Arrays.stream(values()).filter(mode -> mode.code.equals(trimmed)).findFirst().orElse(None);
    }
}
