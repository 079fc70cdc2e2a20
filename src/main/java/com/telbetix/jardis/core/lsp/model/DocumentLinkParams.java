/*
 * Carries the parameters of a document link request: the target document identifier plus work-done
 * and partial-result progress tokens, whose accessors are the overrides required by the two
 * implemented interfaces. All three fields start null and are filled by setters, and toString
 * prints each of them.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * ProgressToken here is a type parameter, not a concrete class, so each use picks one token type
 * that both token fields share.
 */
public class DocumentLinkParams<ProgressToken> implements WorkDoneProgressParams<ProgressToken>, PartialResultParams<ProgressToken> {
    private ProgressToken workDoneToken;
    private ProgressToken partialResultToken;
    private TextDocumentIdentifier textDocument;

    public DocumentLinkParams() { }

    @Override
    public ProgressToken getWorkDoneToken() {
        return workDoneToken;
    }

    @Override
    public void setWorkDoneToken(ProgressToken workDoneToken) {
        this.workDoneToken = workDoneToken;
    }

    @Override
    public ProgressToken getPartialResultToken() {
        return partialResultToken;
    }

    @Override
    public void setPartialResultToken(ProgressToken partialResultToken) {
        this.partialResultToken = partialResultToken;
    }

    public TextDocumentIdentifier getTextDocument() {
        return textDocument;
    }

    public void setTextDocument(TextDocumentIdentifier textDocument) {
        this.textDocument = textDocument;
    }

    @Override
    public String toString() {
        return "DocumentLinkParams{" +
                "workDoneToken=" + workDoneToken +
                ", partialResultToken=" + partialResultToken +
                ", textDocument=" + textDocument +
                '}';
    }
}
