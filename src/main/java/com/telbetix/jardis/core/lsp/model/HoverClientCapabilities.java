/*
 * Holds a dynamic registration flag and an array of MarkupKind values for content formats; the
 * array is null until set and is stored and returned by reference.
 */
package com.telbetix.jardis.core.lsp.model;

public class HoverClientCapabilities {
    private boolean dynamicRegistration;
    private MarkupKind[] contentFormat;

    public HoverClientCapabilities() {}

    public boolean isDynamicRegistration() {
        return dynamicRegistration;
    }

    public void setDynamicRegistration(boolean dynamicRegistration) {
        this.dynamicRegistration = dynamicRegistration;
    }

    public MarkupKind[] getContentFormat() {
        return contentFormat;
    }

    public void setContentFormat(MarkupKind[] contentFormat) {
        this.contentFormat = contentFormat;
    }
}
