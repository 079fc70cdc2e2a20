/*
 * Names, by uri, the document that the client has closed.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * Params of textDocument/didClose.
 */
public class DidCloseTextDocumentParams {
    private TextDocumentIdentifier textDocument;

    public TextDocumentIdentifier getTextDocument() {
        return textDocument;
    }
}
