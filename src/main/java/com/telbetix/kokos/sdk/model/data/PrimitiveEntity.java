/*
 * Maps entity class strings to a fixed set of constants, each holding one exact string that
 * fromEntityClass compares against.
 */
package com.telbetix.kokos.sdk.model.data;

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
    JL("JL"),
    J1FUN("J1FUN"),
    J1COL("J1COL"),
    J4PGB("J4PGB"), // Progress Bar
    J4IMG("J4IMG"), // Image
    J4ICO("J4ICO"), // Icon
    J4BAR("J4BAR"),
    NR("NR"),
    NRP("NRP"),
    NRQ("NRQ"),
    NRVE("NRVE"),
    NRVV("NRVV"), // VariableNumeric
    NRVL("NRVL"), // Slider
    V2RADIO("V2RADIO");

    private final String entityClass;

    PrimitiveEntity (String entityClass){
        this.entityClass = entityClass;
    }

    /**
     * Gets PrimitiveEntity from class name
     * @param entityClass class name of the entity primitive
     * @return PrimitiveEntity
     */
    public static PrimitiveEntity fromEntityClass(String entityClass) {
        if (entityClass != null) {
            // The prefix rule runs before the exact scan, so any string beginning with JL, such as
            // "JLX", resolves to JL.
            if (entityClass.startsWith(JL.entityClass)) {
                return JL;
            }
            for(PrimitiveEntity e : values()) {
                // Exact, case-sensitive match; null input, or a string matching no constant, falls
                // through to return null.
                if (e.entityClass.equals(entityClass)) {
                    return e;
                }
            }
        }

        return null;
    }
}
