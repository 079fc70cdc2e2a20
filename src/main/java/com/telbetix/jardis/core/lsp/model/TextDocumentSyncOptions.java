/*
 * Bundles sync settings: three boolean flags, a TextDocumentSyncKind and a SaveOptions object,
 * with a toString that prints all five fields.
 */
package com.telbetix.jardis.core.lsp.model;

public class TextDocumentSyncOptions {
    private boolean openClose;
    /**
     * Null until set, unlike the boolean fields, so callers must treat a missing kind separately
     * from NONE.
     */
    private TextDocumentSyncKind change;
    private boolean willSave;
    private boolean willSaveWaitUntil;
    private SaveOptions save;

    public boolean isOpenClose() {
        return openClose;
    }

    public void setOpenClose(final boolean openClose) {
        this.openClose = openClose;
    }

    public TextDocumentSyncKind getChange() {
        return change;
    }

    public void setChange(final TextDocumentSyncKind change) {
        this.change = change;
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

    public SaveOptions getSave() {
        return save;
    }

    public void setSave(final SaveOptions save) {
        this.save = save;
    }

    @Override
    public String toString() {
        // Concatenation prints an unset change or save as null and prints the enum by its constant
        // name, not its integer value.
        return "TextDocumentSyncOptions{" +
            "openClose=" + openClose +
            ", change=" + change +
            ", willSave=" + willSave +
            ", willSaveWaitUntil=" + willSaveWaitUntil +
            ", save=" + save +
            '}';
    }
}
