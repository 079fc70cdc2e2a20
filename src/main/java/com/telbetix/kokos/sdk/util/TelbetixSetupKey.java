package com.telbetix.kokos.sdk.util;

/**
 * Enumeration of setup keys for Telbetix UI elements.
 * This enum helps identify different types of Telbetix components
 * used in the UI configuration.
 */
public enum TelbetixSetupKey {
    FLT,
    EXD,
    TRE,
    ACC,
    EXB,
    PGB,
    BTN,
    LAB,
    EXA,
    IMG,
    IML,
    MAP,
    GEO,
    DYN,
    INP,
    HTM,
    UNK,
    WUP,
    FBK,
    ACT,
    INT,
    CAL,
    SPL,
    BOX,
    GAU,
    SEM,
    G53,
    IMD,
    OPN,
    EXC,
    REP,
    EXU,
    PAY,
    EMU,
    SPC,
    FRM,
    FLU,
    CFG,
    EDT,
    TML,
    FLD,
    OUT,
    GNT,
    SVF,
    MIN,
    SHE,
    TCL,
    IFL,
    OGN,
    HTR,
    PDF,
    CDE,
    TMP,
    CAM,
    JSO,
    XED,
    ATM,
    KNO,
    LIN,
    PAT,
    MSS,
    EML,
    RDS,
    CND,
    DSH,
    FIS,
    TED,
    ALL,
    PLN,
    DFT,
    FOR,
    MAT;

    /**
     * Checks if a string value represents a valid Telbetix component element.
     * Components are identified by their uppercase names in the enum.
     *
     * @param elementName the element name to check
     * @return true if the element is a valid Telbetix component, false otherwise
     */
    public static boolean isComponentElement(String elementName) {
        // valueOf needs an exact, case-sensitive match, so "flt" or " FLT" return false. A null
        // name throws a NullPointerException, which this catch does not handle.
        try {
            valueOf(elementName);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
