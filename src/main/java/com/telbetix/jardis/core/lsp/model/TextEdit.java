package com.telbetix.jardis.core.lsp.model;

/**
 * A replacement of the text of a range.
 */
public class TextEdit {
    private Range range;
    private String newText;

    /**
     * Both values are stored as passed; a null newText is not rejected.
     */
    public TextEdit(Range range, String newText) {
        this.range = range;
        this.newText = newText;
    }
}
