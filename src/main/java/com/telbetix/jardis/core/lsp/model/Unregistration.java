package com.telbetix.jardis.core.lsp.model;

/**
 * A capability unregistered dynamically; not read by this server.
 */
public class Unregistration {
}
