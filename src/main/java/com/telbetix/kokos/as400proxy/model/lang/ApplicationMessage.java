package com.telbetix.kokos.as400proxy.model.lang;

import com.telbetix.kokos.sdk.model.lang.LanguageMessageProvider;

/**
 * The proxy's messages, by their path in the lang files.
 */
public enum ApplicationMessage implements LanguageMessageProvider {
    /**
     * Thrown when a Riga element arrives before any Griglia has supplied the columns.
     */
    ROWS_WITHOUT_COLUMNS("as400proxy.rowsWithoutColumns"),
    /**
     * Translated with the cell cap as its argument.
     */
    TOO_MANY_CELLS("as400proxy.tooManyCells");

    private final String path;

    ApplicationMessage(String path) {
        this.path = path;
    }

    @Override
    public String getPath() {
        return path;
    }
}
