package com.telbetix.jardis.core.lsp.model;

/**
 * Client capabilities for regular expressions; not read by this server.
 */
public class RegularExpressionsClientCapabilities {
}
