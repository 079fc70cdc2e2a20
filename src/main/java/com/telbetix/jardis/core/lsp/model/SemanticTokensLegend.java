package com.telbetix.jardis.core.lsp.model;

/**
 * The legend of semantic tokens; not read by this server.
 */
public class SemanticTokensLegend {
}
