package com.telbetix.kokos.repository;

/**
 * A row of the tables file (TABELY1L): sector, element and the free field TTLIBE.
 */
public class TabelRecord {
    /**
     * The key fields are final. Only TTLIBE can change, which is the single column update writes.
     */
    private final String ttsett;
    private final String ttelem;
    private String ttlibe;

    public TabelRecord(String ttsett, String ttelem, String ttlibe) {
        this.ttsett = ttsett;
        this.ttelem = ttelem;
        this.ttlibe = ttlibe;
    }

    public String getTtsett() {
        return ttsett;
    }

    public String getTtelem() {
        return ttelem;
    }

    public String getTtlibe() {
        return ttlibe;
    }

    public void setTtlibe(String ttlibe) {
        this.ttlibe = ttlibe;
    }
}
