/*
 * Carries a completion request's document, cursor position, progress tokens and trigger context,
 * and renders all of them through toString.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * Completion parameters
 */
public class CompletionParams {

	private TextDocumentIdentifier textDocument;
	private Position position;
	/**
	 * Both tokens are boxed Integer values, so null marks an absent token rather than zero.
	 */
	private Integer workDoneToken;
	private Integer partialResultToken;
	private CompletionContext context;

	public TextDocumentIdentifier getTextDocument() {
		return textDocument;
	}

	public void setTextDocument(TextDocumentIdentifier textDocument) {
		this.textDocument = textDocument;
	}

	public Position getPosition() {
		return position;
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	public Integer getWorkDoneToken() {
		return workDoneToken;
	}

	public void setWorkDoneToken(Integer workDoneToken) {
		this.workDoneToken = workDoneToken;
	}

	public Integer getPartialResultToken() {
		return partialResultToken;
	}

	public void setPartialResultToken(Integer partialResultToken) {
		this.partialResultToken = partialResultToken;
	}

	public CompletionContext getContext() {
		return context;
	}

	public void setContext(CompletionContext context) {
		this.context = context;
	}

	@Override
	public String toString() {
		// String concatenation prints null fields as null and nested objects by their own
		// toString; for example, a context with trigger kind 1 appears as
		// context=CompletionContext{triggerKind=1}.
		return "CompletionParams{" + "textDocument=" + textDocument + ", position=" + position + ", workDoneToken="
				+ workDoneToken + ", partialResultToken=" + partialResultToken + ", context=" + context + '}';
	}

}
