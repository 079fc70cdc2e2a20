/*
 * Carries the watched-file events of one notification, each with a uri and a change type.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

/**
 * Params of workspace/didChangeWatchedFiles.
 */
public class DidChangeWatchedFilesParams {
    private List<FileEvent> changes;

    public List<FileEvent> getChanges() {
        return changes;
    }
}
