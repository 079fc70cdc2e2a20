/*
 * Maps object-type keywords such as "*PGM" to constants used by CKO lookups.
 */
package com.telbetix.kokos.copy.cko;

import java.util.Arrays;
import java.util.Optional;

public enum CKOObjectType {
    Program("*PGM"),
    DSPF("*DSPF"),
    File("*FILE"),
    Lib("*LIB");

    private final String text;

    CKOObjectType(final String text) {
        this.text = text;
    }

    /**
     * The match is exact and case-sensitive; unknown or null text yields empty.
     */
    public static Optional<CKOObjectType> parse(String objectTypeText) {
        return Optional.ofNullable(Arrays.stream(CKOObjectType.values()).filter(n -> n.text.equals(objectTypeText)).findFirst().orElse(null));
    }
}
