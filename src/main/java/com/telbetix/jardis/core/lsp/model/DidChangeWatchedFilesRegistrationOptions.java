/*
 * Holds the list of file system watchers for one registration behind a getter and setter, and
 * prints that list in toString.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class DidChangeWatchedFilesRegistrationOptions {

    /**
     * Stays null until setWatchers is called, and the list is kept and returned as the same
     * reference, not a copy.
     */
    private List<FileSystemWatcher> watchers;

    public DidChangeWatchedFilesRegistrationOptions() {

    }

    public List<FileSystemWatcher> getWatchers() {
        return watchers;
    }

    public void setWatchers(List<FileSystemWatcher> watchers) {
        this.watchers = watchers;
    }

    @Override
    public String toString() {
        return "DidChangeWatchedFilesRegistrationOptions{" + "watchers=" + watchers + '}';
    }
}
