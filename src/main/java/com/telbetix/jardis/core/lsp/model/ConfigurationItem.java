package com.telbetix.jardis.core.lsp.model;

/**
 * An item of workspace/configuration; not read by this server.
 */
public class ConfigurationItem {
}
