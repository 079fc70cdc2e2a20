package com.telbetix.jardis.core.lsp.model;

/**
 * An edit of a document: the range replaced by text, or the whole text when range is absent.
 */
public class TextDocumentContentChangeEvent {
    /**
     * With no setters, both fields are filled only by deserialization.
     */
    private Range range;
    private String text;

    public Range getRange() {
        return range;
    }

    public String getText() {
        return text;
    }
}
