/*
 * Pairs a glob pattern string with a WatchKind. The no-argument constructor leaves both null, the
 * two-argument one sets both at once, and toString prints the two fields.
 */
package com.telbetix.jardis.core.lsp.model;

public class FileSystemWatcher {
    private String globPattern;
    private WatchKind kind;

    public FileSystemWatcher() {

    }

    public FileSystemWatcher(String globPattern, WatchKind kind) {
        this.globPattern = globPattern;
        this.kind = kind;
    }

    public String getGlobPattern() {
        return globPattern;
    }

    public void setGlobPattern(String globPattern) {
        this.globPattern = globPattern;
    }

    public WatchKind getKind() {
        return kind;
    }

    public void setKind(WatchKind kind) {
        this.kind = kind;
    }

    @Override
    public String toString() {
        return "FileSystemWatcher{" + "globPattern=" + globPattern + ", kind=" + kind + '}';
    }
}
