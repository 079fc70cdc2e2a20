package com.telbetix.jardis.core.lsp.model;

/**
 * The signature help active when a signature help request is made; not read by this server.
 */
public class SignatureHelp {
}
