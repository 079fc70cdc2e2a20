package com.telbetix.jardis.core.lsp.model;

/**
 * Why a code action is disabled; not read by this server.
 */
public class Disabled {
}
