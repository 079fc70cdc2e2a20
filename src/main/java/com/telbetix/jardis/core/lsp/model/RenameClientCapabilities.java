package com.telbetix.jardis.core.lsp.model;

/**
 * Client capabilities for textDocument/rename; not read by this server.
 */
public class RenameClientCapabilities {
}
