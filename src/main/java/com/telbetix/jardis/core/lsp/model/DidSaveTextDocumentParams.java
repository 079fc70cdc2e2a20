package com.telbetix.jardis.core.lsp.model;

/**
 * Params of textDocument/didSave; text is sent because SaveOptions.includeText is set.
 */
public class DidSaveTextDocumentParams {
    private TextDocumentIdentifier textDocument;
    private String text;

    public TextDocumentIdentifier getTextDocument() {
        return textDocument;
    }

    public String getText() {
        // Null when the client sent no text with the save.
        return text;
    }
}
