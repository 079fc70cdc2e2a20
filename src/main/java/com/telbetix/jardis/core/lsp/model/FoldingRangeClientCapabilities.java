/*
 * Holds two independent flags, dynamicRegistration and lineFoldingOnly, each false until its
 * setter is called.
 */
package com.telbetix.jardis.core.lsp.model;

public class FoldingRangeClientCapabilities {
    private boolean dynamicRegistration;
    /**
     * Changing lineFoldingOnly leaves dynamicRegistration as it was; the class applies no rule
     * linking the two flags.
     */
    private boolean lineFoldingOnly;

    public FoldingRangeClientCapabilities() {}

    public boolean isDynamicRegistration() {
        return dynamicRegistration;
    }

    public void setDynamicRegistration(boolean dynamicRegistration) {
        this.dynamicRegistration = dynamicRegistration;
    }

    public boolean isLineFoldingOnly() {
        return lineFoldingOnly;
    }

    public void setLineFoldingOnly(boolean lineFoldingOnly) {
        this.lineFoldingOnly = lineFoldingOnly;
    }
}
