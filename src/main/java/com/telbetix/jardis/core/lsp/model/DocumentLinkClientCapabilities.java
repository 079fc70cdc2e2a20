/*
 * Holds two independent boolean flags, dynamicRegistration and tooltipSupport, each false by
 * default and exposed through its own getter and setter pair.
 */
package com.telbetix.jardis.core.lsp.model;

public class DocumentLinkClientCapabilities {
    private boolean dynamicRegistration;
    /**
     * Kept apart from dynamicRegistration; setting one flag never changes the other.
     */
    private boolean tooltipSupport;

    public DocumentLinkClientCapabilities() { }

    public boolean isDynamicRegistration() {
        return dynamicRegistration;
    }

    public void setDynamicRegistration(boolean dynamicRegistration) {
        this.dynamicRegistration = dynamicRegistration;
    }

    public boolean isTooltipSupport() {
        return tooltipSupport;
    }

    public void setTooltipSupport(boolean tooltipSupport) {
        this.tooltipSupport = tooltipSupport;
    }
}
