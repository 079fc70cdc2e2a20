package com.telbetix.jardis.core.lsp.model;

/**
 * A filter of the file operations the server wants to hear about.
 */
public class FileOperationFilter {
    private String scheme;
    private FileOperationPattern pattern;

    /**
     * A URI scheme such as file; left null, no scheme is sent.
     */
    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setPattern(FileOperationPattern pattern) {
        this.pattern = pattern;
    }
}
