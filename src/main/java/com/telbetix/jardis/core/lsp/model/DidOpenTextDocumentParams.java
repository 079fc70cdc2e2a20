/*
 * Carries the opened document with its uri and full text.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * Params of textDocument/didOpen.
 */
public class DidOpenTextDocumentParams {
    private TextDocumentItem textDocument;

    public TextDocumentItem getTextDocument() {
        return textDocument;
    }
}
