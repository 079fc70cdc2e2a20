package com.telbetix.kokos.sdk.util;

/**
 * FUN templates the data model's converters build, filled by FunBuilder.
 */
public final class FunHelper {

    /**
     * Dynamic autocomplete search of a field: the object (1), the search type and parameter (TF1 and
     * PF1 of the legacy column) and the code typed so far.
     */
    public static final String AUTOC_DYN_SEARCH = "F(EXB;*LIS;) 1(%s) P(TF1(%s) PF1(%s)) INPUT(FILTER(%s))";

    /**
     * The class holds constants only, so it is never instantiated.
     */
    private FunHelper() {
    }
}
