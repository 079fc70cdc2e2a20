package com.telbetix.jardis.core.lsp.model;

/**
 * Gson skips null fields by default unless serializeNulls is enabled, so any object-typed provider
 * left unset is left out of the output entirely.
 */
public class ServerCapabilities {

	/**
	 * This field holds only the options form, so a bare sync kind number cannot be stored here.
	 */
	private TextDocumentSyncOptions textDocumentSync;
	private CompletionOptions completionProvider;
	private WorkspaceServer workspace;
	/**
	 * This is a primitive, so it is always written, as false when unset, unlike the object-typed
	 * providers around it.
	 */
	private boolean foldingRangeProvider;

	private ExecuteCommandOptions executeCommandProvider;

	private CodeActionOptions codeActionProvider;

	private DocumentLinkOptions documentLinkProvider;

	/**
	 * Get the textDocumentSync property: Defines how text documents are
	 * synced.
	 *
	 * @return the textDocumentSync value.
	 */
	public TextDocumentSyncOptions getTextDocumentSync() {
		return textDocumentSync;
	}

	/**
	 * Set the textDocumentSync property: Defines how text documents are
	 * synced.
	 *
	 * @param textDocumentSync the textDocumentSync value to set.
	 */
	public void setTextDocumentSync(TextDocumentSyncOptions textDocumentSync) {
		this.textDocumentSync = textDocumentSync;
	}

	/**
	 * Get the completionProvider property: The server provides completion
	 * support.
	 */
	public CompletionOptions getCompletionProvider() {
		return completionProvider;
	}

	/**
	 * Set the completionProvider property: The server provides completion
	 * support.
	 */
	public void setCompletionProvider(CompletionOptions completionProvider) {
		this.completionProvider = completionProvider;
	}

	/**
	 * Get the workspace property: Workspace specific server capabilities
	 */
	public WorkspaceServer getWorkspace() {
		return workspace;
	}

	/**
	 * Set the workspace property: Workspace specific server capabilities
	 *
	 */
	public void setWorkspace(WorkspaceServer workspace) {
		this.workspace = workspace;
	}

	/**
	 * Get the foldingRangeProvider property: The server provides folding
	 * provider support.
	 *
	 */
	public boolean isFoldingRangeProvider() {
		return foldingRangeProvider;
	}

	/**
	 * Set the foldingRangeProvider property: The server provides folding
	 * provider support.
	 */
	public void setFoldingRangeProvider(boolean foldingRangeProvider) {
		this.foldingRangeProvider = foldingRangeProvider;
	}

	/**
	 * Get the executeCommandProvider property: The server provides execute
	 * command support.
	 *
	 * @return the executeCommandProvider value.
	 */
	public ExecuteCommandOptions getExecuteCommandProvider() {
		return executeCommandProvider;
	}

	/**
	 * Set the executeCommandProvider property: The server provides execute
	 * command support.
	 *
	 */
	public void setExecuteCommandProvider(ExecuteCommandOptions executeCommandProvider) {
		this.executeCommandProvider = executeCommandProvider;
	}

	/**
	 * Get the codeActionProvider property: The server provides code action
	 * support.
	 */
	public CodeActionOptions getCodeActionProvider() {
		return codeActionProvider;
	}

	/**
	 * Set the codeActionProvider property: The server provides code action
	 * support.
	 *
	 */
	public void setCodeActionProvider(CodeActionOptions codeActionProvider) {
		this.codeActionProvider = codeActionProvider;
	}

	/**
	 * Get the documentLinkProvider property: The server provides document link
	 * support.
	 */
	public DocumentLinkOptions getDocumentLinkProvider() {
		return documentLinkProvider;
	}

	/**
	 * Set the documentLinkProvider property: The server provides document link
	 * support.
	 *
	 */
	public void setDocumentLinkProvider(DocumentLinkOptions documentLinkProvider) {
		this.documentLinkProvider = documentLinkProvider;
	}

	@Override
	public String toString() {
		// Each nested value prints through its own toString, or in Object's default class-and-hash
		// form when that type does not override it. Null fields print as "null".
		return "ServerCapabilities{" +
				"textDocumentSync=" + textDocumentSync +
				", completionProvider=" + completionProvider +
				", workspace=" + workspace +
				", foldingRangeProvider=" + foldingRangeProvider +
				", executeCommandProvider=" + executeCommandProvider +
				", codeActionProvider=" + codeActionProvider +
				", documentLinkProvider=" + documentLinkProvider +
				'}';
	}

}
