package com.telbetix.jardis.core.lsp.model;

/**
 * Client capabilities for window/showDocument; not read by this server.
 */
public class ShowDocumentClientCapabilities {
}
