package com.telbetix.jardis.core.lsp.model;

/**
 * Identifies a document by its uri.
 */
public class TextDocumentIdentifier {
    /**
     * With no setter, uri is filled only by deserialization and may be null.
     */
    private String uri;

    public String getUri() {
        return uri;
    }
}
