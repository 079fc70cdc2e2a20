package com.telbetix.kokos.copy.rites;

/**
 * A structure of the structure file: the table that holds its elements and its subsector mode.
 */
public class RitesTabelDescriptor {
    private final String tableName;
    private final RitesSubsectorMode subsectorMode;

    /**
     * getDescriptor passes a name already checked as a plain identifier, because find concatenates
     * it into SQL.
     */
    public RitesTabelDescriptor(String tableName, RitesSubsectorMode subsectorMode) {
        this.tableName = tableName;
        this.subsectorMode = subsectorMode;
    }

    public String getTableName() {
        return tableName;
    }

    public RitesSubsectorMode getSubsectorMode() {
        return subsectorMode;
    }
}
