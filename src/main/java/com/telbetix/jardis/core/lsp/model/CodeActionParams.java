package com.telbetix.jardis.core.lsp.model;

/**
 * Params of textDocument/codeAction: the document and the range the actions are asked for.
 */
public class CodeActionParams {
    private TextDocumentIdentifier textDocument;
    /**
     * The range may be empty, with start equal to end, meaning a cursor position.
     */
    private Range range;

    public TextDocumentIdentifier getTextDocument() {
        return textDocument;
    }

    public Range getRange() {
        return range;
    }
}
