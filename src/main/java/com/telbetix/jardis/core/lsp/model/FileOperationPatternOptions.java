package com.telbetix.jardis.core.lsp.model;

/**
 * Matching options of a file operation pattern; not read by this server.
 */
public class FileOperationPatternOptions {
}
