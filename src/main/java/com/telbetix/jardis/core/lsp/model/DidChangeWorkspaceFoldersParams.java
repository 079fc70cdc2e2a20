package com.telbetix.jardis.core.lsp.model;

/**
 * Params of workspace/didChangeWorkspaceFolders; the folders are asked again to the client.
 */
public class DidChangeWorkspaceFoldersParams {
}
