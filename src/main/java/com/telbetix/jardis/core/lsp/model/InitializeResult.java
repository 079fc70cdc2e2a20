/*
 * Answer to initialize, carrying the capabilities the server announces to the client.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * Result of initialize.
 */
public class InitializeResult {
    private ServerCapabilities capabilities;

    public void setCapabilities(ServerCapabilities capabilities) {
        this.capabilities = capabilities;
    }
}
