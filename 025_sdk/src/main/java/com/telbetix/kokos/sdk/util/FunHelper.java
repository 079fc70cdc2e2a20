package com.telbetix.kokos.sdk.util;

/**
 * FUN templates of the legacy converters, filled by FunBuilder.
 */
public class FunHelper {

    /**
     * Dynamic search of an autocomplete column: object 1 is the class to list (with the [T1][P1]
     * placeholders the client fills), object 2 the typed object (type, parameter, [K1]).
     */
    public static final String AUTOC_DYN_SEARCH = "F(EXB;*LIS;) 1(%s) 2(%s;%s;%s)";

    private FunHelper() {
    }
}
