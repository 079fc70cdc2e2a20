package com.telbetix.jardis.core.lsp.model;

/**
 * Code Lens provider options of a ((#CodeLensRequest)).
 */
public class CodeLensOptions {

	/**
	 * Primitive boolean: an absent resolveProvider reads as false.
	 */
	private boolean resolveProvider;

	public boolean isResolveProvider() {
		return resolveProvider;
	}

	public void setResolveProvider(boolean resolveProvider) {
		this.resolveProvider = resolveProvider;
	}

}
