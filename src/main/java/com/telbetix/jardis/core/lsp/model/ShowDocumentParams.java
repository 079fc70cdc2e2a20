/*
 * Asks the client to open the document at uri.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * Params of window/showDocument.
 */
public class ShowDocumentParams {
    private String uri;

    public void setUri(String uri) {
        this.uri = uri;
    }
}
