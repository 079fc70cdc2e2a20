/*
 * Records four boolean sync capabilities as a bean with getter and setter pairs. Because they are
 * primitive booleans, a missing key and an explicit false read the same, and every flag is false
 * until set.
 */
package com.telbetix.jardis.core.lsp.model;

public class TextDocumentSyncClientCapabilities {
    /**
     * No code links the flags, so willSaveWaitUntil can be true while willSave is false.
     */
    private boolean dynamicRegistration;
    private boolean willSave;
    private boolean willSaveWaitUntil;
    private boolean didSave;

    public boolean isDynamicRegistration() {
        return dynamicRegistration;
    }

    public void setDynamicRegistration(final boolean dynamicRegistration) {
        this.dynamicRegistration = dynamicRegistration;
    }

    public boolean isWillSave() {
        return willSave;
    }

    public void setWillSave(final boolean willSave) {
        this.willSave = willSave;
    }

    public boolean isWillSaveWaitUntil() {
        return willSaveWaitUntil;
    }

    public void setWillSaveWaitUntil(final boolean willSaveWaitUntil) {
        this.willSaveWaitUntil = willSaveWaitUntil;
    }

    public boolean isDidSave() {
        return didSave;
    }

    public void setDidSave(final boolean didSave) {
        this.didSave = didSave;
    }

}
