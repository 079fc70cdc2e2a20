package com.telbetix.jardis.core.lsp.model;

import java.util.List;

/**
 * Params of workspace/willRenameFiles and didRenameFiles.
 */
public class RenameFilesParams {
    private List<FileRename> files;

    /**
     * With no setter, files is filled only by deserialization and may be null.
     */
    public List<FileRename> getFiles() {
        return files;
    }
}
