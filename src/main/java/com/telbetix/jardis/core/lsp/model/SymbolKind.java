package com.telbetix.jardis.core.lsp.model;

/**
 * A kind of symbol; not read by this server.
 */
public class SymbolKind {
}
