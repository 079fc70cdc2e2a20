/*
 * One rename: the file's uri before the move and its uri after it.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * A renamed file.
 */
public class FileRename {
    private String oldUri;
    private String newUri;

    public String getOldUri() {
        return oldUri;
    }

    public String getNewUri() {
        return newUri;
    }
}
