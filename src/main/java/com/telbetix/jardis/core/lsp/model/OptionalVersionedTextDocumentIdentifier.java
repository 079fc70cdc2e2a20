package com.telbetix.jardis.core.lsp.model;

/**
 * A document identifier with an optional version; not read by this server.
 */
public class OptionalVersionedTextDocumentIdentifier {
}
