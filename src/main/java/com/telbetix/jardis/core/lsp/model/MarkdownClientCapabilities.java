package com.telbetix.jardis.core.lsp.model;

/**
 * Client capabilities for Markdown; not read by this server.
 */
public class MarkdownClientCapabilities {
}
