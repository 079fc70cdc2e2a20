package com.telbetix.kokos.sdk.model.data;

/**
 * Enumeratore delle strutture possibili
 */
public enum TelbetixDataStructureType {

    /**
     * Tabella
     */
    EXB("TelbetixTable", TelbetixTable.class),

    /**
     * Albero
     */
    TRE("TelbetixTreeNode", TelbetixTree.class),

    /**
     * Richiesta di conferma
     */
    FBK("FBKData", TelbetixFeedback.class),

    /**
     * EXD, HTM, CDE and EDT all share "RawData" and TelbetixRawData, so the description alone does
     * not identify the constant.
     */
    EXD("RawData", TelbetixRawData.class),

    HTM("RawData", TelbetixRawData.class),

    CDE("RawData", TelbetixRawData.class),

    /**
     * Schedulatore
     */
    SCH("TelbetixSch", TelbetixSch.class),

    /**
     * Layout
     */
    LAY("TelbetixDataLayout", TelbetixDataLayout.class),

    /**
     * Editor libero
     */
    EDT("RawData", TelbetixRawData.class),

    /**
     * Form
     */
    FOR("TelbetixDataTable", TelbetixDataTable.class),

    /**
     * Tabella dati
     */
    DTA("TelbetixDataTable", TelbetixDataTable.class),

    /**
     * Albero dati
     */
    DTR("TelbetixDataTree", TelbetixDataTree.class);

    private String description;
    private Class<? extends TelbetixDataStructure> managementClass;

    /**
     * The description is the value the structures report as their type.
     */
    TelbetixDataStructureType(String description, Class<? extends TelbetixDataStructure> managementClass) {
        this.description = description;
        this.managementClass = managementClass;
    }

    /**
     * Matches the constant name exactly and case-sensitively. A null or unknown code returns EXD
     * instead of throwing, unlike valueOf.
     */
    public static TelbetixDataStructureType getFromCode(String code) {
        for (TelbetixDataStructureType t : TelbetixDataStructureType.values()) {
            if (t.name().equals(code)) {
                return t;
            }
        }
        return EXD;
    }

    public String getDescription() {
        return description;
    }

    public Class<? extends TelbetixDataStructure> getManagementClass() {
        return managementClass;
    }
}
