/*
 * Params of didChange. Each content change replaces its range, or the whole text when it has no
 * range, and the changes are applied in list order.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

/**
 * Params of textDocument/didChange: incremental edits of the document.
 */
public class DidChangeTextDocumentParams {
    private TextDocumentIdentifier textDocument;
    private List<TextDocumentContentChangeEvent> contentChanges;

    public TextDocumentIdentifier getTextDocument() {
        return textDocument;
    }

    public List<TextDocumentContentChangeEvent> getContentChanges() {
        return contentChanges;
    }
}
