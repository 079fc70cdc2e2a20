package com.telbetix.jardis.core.lsp.model;

import java.util.List;

/**
 * Params of initialize; initializationOptions is read by the channel as the Jardis session.
 */
public class InitializeParams {
    private List<WorkspaceFolder> workspaceFolders;

    /**
     * Null when the client has no folder open or no workspace folder support.
     */
    public List<WorkspaceFolder> getWorkspaceFolders() {
        return workspaceFolders;
    }
}
