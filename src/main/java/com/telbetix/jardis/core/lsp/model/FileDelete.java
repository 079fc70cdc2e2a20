/*
 * One deleted file, identified by its uri.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * A deleted file.
 */
public class FileDelete {
    private String uri;

    public String getUri() {
        return uri;
    }
}
