/*
 * Wraps one resolveProvider flag that must be given at construction, as there is no no-argument
 * constructor; the setter can change it later.
 */
package com.telbetix.jardis.core.lsp.model;

public class DocumentLinkOptions {
    private boolean resolveProvider;

    public DocumentLinkOptions(boolean resolveProvider) {
        this.resolveProvider = resolveProvider;
    }

    public boolean isResolveProvider() {
        return resolveProvider;
    }

    public void setResolveProvider(boolean resolveProvider) {
        this.resolveProvider = resolveProvider;
    }
}
