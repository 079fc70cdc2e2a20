/*
 * Lists graph component kinds and looks one up from text. Each constant's value is its own name
 * with only the first letter capitalised, so the constant name and value always match ignoring
 * case.
 */
package com.telbetix.kokos.sdk.model.data;

import java.util.Arrays;

public enum TelbetixGraphComp {
    ACP("Acp"),
    AML("Aml"),
    ASD("Asd"),
    BCD("Bcd"),
    BLB("Blb"),
    BTM("Btm"),
    BTN("Btn"),
    BTO("Bto"),
    CAL("Cal"),
    CFG("Cfg"),
    CFM("Cfm"),
    CHI("Chi"),
    CHK("Chk"),
    CHL("Chl"),
    CHM("Chm"),
    CLP("Clp"),
    CMB("Cmb"),
    CML("Cml"),
    CND("Cnd"),
    DEC("Dec"),
    DRN("Drn"),
    EDT("Edt"),
    FRE("Fre"),
    RUN("Run"),
    FUP("Fup"),
    GAU("Gau"),
    GRA("Gra"),
    ICO("Ico"),
    IMG("Img"),
    INR("Inr"),
    ITX("Itx"),
    KEY("Key"),
    KNB("Knb"),
    LBL("Lbl"),
    LIK("Lik"),
    LST("Lst"),
    MDF("Mdf"),
    MEM("Mem"),
    MIB("Mib"),
    MLV("Mlv"),
    OIB("Oib"),
    PCK("Pck"),
    PGB("Pgb"),
    PWD("Pwd"),
    RAD("Rad"),
    RNG("Rng"),
    RTG("Rtg"),
    SIG("Sig"),
    SLD("Sld"),
    SPL("Spl"),
    SPN("Spn"),
    SRC("Src"),
    SWT("Swt"),
    TBL("Tbl"),
    TIM("Tim"),
    TPK("Tpk"),
    TRE("Tre"),
    TSC("Tsc"),
    TED("Ted");

    private final String value;

    /**
     * Compares ignoring case, so "TRE", "tre" and "Tre" all give TRE. No two values differ only in
     * case, so at most one constant matches. Null or unknown text gives null.
     */
    public static final TelbetixGraphComp fromString(String graphComp) {
        return Arrays
                .stream(TelbetixGraphComp.values())
                .filter(s -> s.getValue().equalsIgnoreCase(graphComp))
                .findAny()
                .orElse(null);
    }

    TelbetixGraphComp(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
