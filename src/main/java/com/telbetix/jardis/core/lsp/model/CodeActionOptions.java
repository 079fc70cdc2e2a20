/*
 * Extends WorkDoneProgressOptions with a list of code action kinds and a resolve provider flag.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

/**
 * Code Action options.
 */
public class CodeActionOptions extends WorkDoneProgressOptions {

	/**
	 * Refers to the enum of this package; the list is null until set and is kept by reference.
	 */
	private List<CodeActionKind> codeActionKinds;
	private boolean resolveProvider;

	public List<CodeActionKind> getCodeActionKinds() {
		return codeActionKinds;
	}

	public void setCodeActionKinds(List<CodeActionKind> codeActionKinds) {
		this.codeActionKinds = codeActionKinds;
	}

	public boolean isResolveProvider() {
		return resolveProvider;
	}

	public void setResolveProvider(boolean resolveProvider) {
		this.resolveProvider = resolveProvider;
	}

}
