package com.telbetix.jardis.core.lsp.model;

/**
 * The properties a client can resolve lazily; not read by this server.
 */
public class ResolveSupport {
}
