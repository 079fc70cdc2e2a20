/*
 * Carries one dynamicRegistration flag for range formatting through a getter and setter, and false
 * until set.
 */
package com.telbetix.jardis.core.lsp.model;

public class DocumentRangeFormattingClientCapabilities {
    private boolean dynamicRegistration;

    public DocumentRangeFormattingClientCapabilities() {}

    public boolean isDynamicRegistration() {
        return dynamicRegistration;
    }

    public void setDynamicRegistration(boolean dynamicRegistration) {
        this.dynamicRegistration = dynamicRegistration;
    }
}
