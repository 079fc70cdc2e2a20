/*
 * Groups window-related client capabilities: one progress flag and two nested capability objects,
 * each object null until set. The flag is a primitive, so an absent value reads as false, while
 * the nested objects distinguish absent (null) from present.
 */
package com.telbetix.jardis.core.lsp.model;

public class Window {

    private boolean workDoneProgress;
    private ShowMessageRequestClientCapabilities showMessage;
    private ShowDocumentClientCapabilities showDocument;

   public boolean isWorkDoneProgress() {
        return workDoneProgress;
    }

    public void setWorkDoneProgress(final boolean workDoneProgress) {
        this.workDoneProgress = workDoneProgress;
    }

    public ShowMessageRequestClientCapabilities getShowMessage() {
        return showMessage;
    }

    public void setShowMessage(final ShowMessageRequestClientCapabilities showMessage) {
        this.showMessage = showMessage;
    }

    public ShowDocumentClientCapabilities getShowDocument() {
        return showDocument;
    }

    public void setShowDocument(final ShowDocumentClientCapabilities showDocument) {
        this.showDocument = showDocument;
    }
}
