package com.telbetix.jardis.core.lsp.model;

/**
 * A document as opened in the client.
 */
public class TextDocumentItem {
    private String uri;
    /**
     * languageId and version are held but have no getter in this class.
     */
    private String languageId;
    private int version;
    private String text;

    public String getUri() {
        return uri;
    }

    public String getText() {
        return text;
    }
}
