/*
 * Sorts data structure codes into a few kinds, each carrying a description and the
 * TelbetixDataStructure subclass that handles it. getFromCode groups many codes into one kind,
 * getFromDescription looks a kind up by description, and both fall back to RAW when nothing
 * matches.
 */
package com.telbetix.kokos.sdk.model.data;

public enum TelbetixDataStructureType {
    EXB("TelbetixDataTable", TelbetixDataTable.class),
    TRE("TelbetixDataTree", TelbetixDataTree.class),
    FBK("TelbetixFeedback", TelbetixFeedback.class),
    EXD("TelbetixSch", TelbetixSch.class),
    /**
     * FRE has no management class, so getManagementClass returns null for it and callers must
     * allow for that.
     */
    FRE("FreeData", null),
    RAW("RawData", TelbetixRawData.class),
    /**
     * Shares EXB's description and class; getFromCode maps "FOR" to EXB, and getFromDescription
     * returns EXB first in declaration order.
     */
    FOR("TelbetixDataTable", TelbetixDataTable.class),
    ;

    private final String description;
    private final Class<? extends TelbetixDataStructure> managementClass;

    public static final String FREE_DATASTRUCTURE_CODE = "*";

    TelbetixDataStructureType(String description, Class<? extends TelbetixDataStructure> managementClass) {
        this.description = description;
        this.managementClass = managementClass;
    }

    public static TelbetixDataStructureType getFromCode(String telbetixDataStructureCode) {
        // The code must not be null, since equals is called on it; "*" is the only code that
        // yields FRE.
        if (telbetixDataStructureCode.equals(FREE_DATASTRUCTURE_CODE)) {
            return FRE;
        }

        switch (telbetixDataStructureCode) {
            case "EXB":
            case "FOR":
            case "INP":
            case "EXU":
            case "BOX":
            case "EXA":
            case "CAL":
            case "DSH":
            case "MAT":
            case "ATM":
            case "OUT":
            case "X01":
            case "X02":
            case "REP":
                return EXB;
            case "TRE":
            case "ACC":
            case "HTM":
            case "TXT":
            case "IML":
            case "IFL":
            case "IMG":
            case "BTN":
            case "TED":
            case "LAB":
            case "PDF":
            case "FLD":
            case "JSO":
            case "SPL":
            case "FLU":
            case "CDE":
            case "EDT":
            case "GAU":
            case "SEM":
            case "OGN":
                return TRE;
            case "EXD":
            case "LAY":
            case "SCH":
                return EXD;
            case "FBK":
                return FBK;
            // Any other code, including lowercase forms of those listed, maps to RAW.
            default:
                return TelbetixDataStructureType.RAW;
        }
    }

    public static TelbetixDataStructureType getFromDescription(String description) {
        for (TelbetixDataStructureType type : TelbetixDataStructureType.values()) {
            if (type.description.equals(description)) {
                return type;
            }
        }

        return RAW;
    }

    public String getDescription() {
        return this.description;
    }

    public Class<? extends TelbetixDataStructure> getManagementClass() {
        return managementClass;
    }

}
