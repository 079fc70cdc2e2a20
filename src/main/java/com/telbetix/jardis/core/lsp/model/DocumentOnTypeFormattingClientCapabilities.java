/*
 * Carries one dynamicRegistration flag for on-type formatting through a getter and setter, and
 * false until set.
 */
package com.telbetix.jardis.core.lsp.model;

public class DocumentOnTypeFormattingClientCapabilities {
    private boolean dynamicRegistration;

    public DocumentOnTypeFormattingClientCapabilities() {}

    public boolean isDynamicRegistration() {
        return dynamicRegistration;
    }

    public void setDynamicRegistration(boolean dynamicRegistration) {
        this.dynamicRegistration = dynamicRegistration;
    }
}
