/*
 * Carries a single primitive flag, includeText, which reads false until it is set.
 */
package com.telbetix.jardis.core.lsp.model;

public class TextDocumentSaveRegistrationOptions {

    private boolean includeText;

    public boolean isIncludeText() {
        return includeText;
    }

    public void setIncludeText(final boolean includeText) {
        this.includeText = includeText;
    }

}
