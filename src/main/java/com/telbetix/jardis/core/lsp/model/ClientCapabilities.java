/*
 * Groups the client's capabilities into four sections: workspace, text document, window and
 * general, each a separate object held by reference.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * Capabilities of the client.
 */
public class ClientCapabilities {

	/**
	 * Each of these four references stays null until its setter runs, so for example
	 * getTextDocument() returns null unless setTextDocument was called first.
	 */
	private WorkspaceClient workspace;
	private TextDocumentClientCapabilities textDocument;
	private Window window;
	private General general;

	public WorkspaceClient getWorkspace() {
		return workspace;
	}

	public void setWorkspace(WorkspaceClient workspace) {
		this.workspace = workspace;
	}

	public TextDocumentClientCapabilities getTextDocument() {
		return textDocument;
	}

	public void setTextDocument(TextDocumentClientCapabilities textDocument) {
		this.textDocument = textDocument;
	}

	public Window getWindow() {
		return window;
	}

	public void setWindow(Window window) {
		this.window = window;
	}

	public General getGeneral() {
		return general;
	}

	public void setGeneral(General general) {
		this.general = general;
	}

}
