/*
 * Holds only one field, the target document identifier, which stays null until setTextDocument is
 * called.
 */
package com.telbetix.jardis.core.lsp.model;

public class TextDoumentEdit {

    private OptionalVersionedTextDocumentIdentifier textDocument;

    public OptionalVersionedTextDocumentIdentifier getTextDocument() {
        return textDocument;
    }

    public void setTextDocument(final OptionalVersionedTextDocumentIdentifier textDocument) {
        this.textDocument = textDocument;
    }

}
