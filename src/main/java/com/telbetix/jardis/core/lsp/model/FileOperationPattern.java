/*
 * Describes a file operation match as a glob string, a FileOperationPatternKind whose constants
 * are file and folder, and an options object. All three fields are null until their setters run.
 */
package com.telbetix.jardis.core.lsp.model;

public class FileOperationPattern {
    private String glob;
    private FileOperationPatternKind matches;
    private FileOperationPatternOptions options;

    public FileOperationPattern() {

    }

    public String getGlob() {
        return glob;
    }

    public void setGlob(String glob) {
        this.glob = glob;
    }

    public FileOperationPatternKind getMatches() {
        return matches;
    }

    public void setMatches(FileOperationPatternKind matches) {
        this.matches = matches;
    }

    public FileOperationPatternOptions getOptions() {
        return options;
    }

    public void setOptions(FileOperationPatternOptions options) {
        this.options = options;
    }
}
