package com.telbetix.jardis.core.lsp.model;

/**
 * Params of workspace/willDeleteFiles and didDeleteFiles.
 */
public class DeleteFilesParams {
    private FileDelete[] files;

    /**
     * Returns the array itself, which stays null when never filled.
     */
    public FileDelete[] getFiles() {
        return files;
    }
}
