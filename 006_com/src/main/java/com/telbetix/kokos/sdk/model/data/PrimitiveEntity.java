package com.telbetix.kokos.sdk.model.data;

/**
 * PrimitiveEntity.
 * Classe utilizzata per la traduzione delle sue istanze presenti nella struttura dati in entry
 *
 */
public enum PrimitiveEntity {
    BOOLEAN("V2SI/NO"),
    BUTTON("J4BTN"),
    D8YYMD("D8*YYMD"),
    D8YMD("D8*YMD"),
    D8DMY("D8*DMY"),
    D8DMYY("D8*DMYY"),
    I11("I11"),
    I1H("I1H"),
    I1M("I1M"),
    I12("I12"),
    I13("I13"),
    I14("I14"),
    I32("I32"),
    JL("JL"), //DROPDOWN
    J1FUN("J1FUN"), // PROGRAMSDROPDOWN
    J1COL("J1COL"), // COLORDROPDOWN
    J4PGB("J4PGB"), // PROGRESSBAR
    J4IMG("J4IMG"), // IMAGE
    J4ICO("J4ICO"), // ICON
    NR("NR"), //TEXTFIELD modalità aggiornabile
    NRP("NRP"), //PASSWORD modalità aggiornabile
    NRVE("NRVE"), //EMAIL modalità aggiornabile
    NRVV("NRVV"), //URL modalità aggiornabile
    NRVL("NRVL"), //LINK modalità aggiornabile
    V2RADIO("V2RADIO"); //RADIO modalità aggiornabile


    /**
     * Identificativo utilizzato all'interno delle celle per identificare i tipi di dato.
     */
    private final String entityClass;

    PrimitiveEntity(String entityClass) {
        this.entityClass = entityClass;
    }

    public static PrimitiveEntity fromEntityClass(String entityClass) {
        if (entityClass != null) {
            // Checked before the exact-match loop, so any code that merely starts with "JL" (for
            // example "JLX") resolves to JL. Every other constant needs an exact match.
            if (entityClass.startsWith(JL.entityClass))
                return JL;
            for (PrimitiveEntity p : PrimitiveEntity.values()) {
                if (p.entityClass.equals(entityClass)) {
                    return p;
                }
            }
        }
        // Both a null code and a code with no exact match return null, so callers must handle a
        // missing entity.
        return null;
    }

}
