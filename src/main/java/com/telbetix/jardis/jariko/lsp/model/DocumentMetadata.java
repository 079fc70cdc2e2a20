package com.telbetix.jardis.jariko.lsp.model;

import java.net.URI;

/**
 * What the language server keeps of a document between sessions.
 */
public abstract class DocumentMetadata {
    private final URI uri;

    /**
     * The uri is fixed at construction and identifies the document.
     */
    protected DocumentMetadata(URI uri) {
        this.uri = uri;
    }

    public URI getURI() {
        return uri;
    }
}
