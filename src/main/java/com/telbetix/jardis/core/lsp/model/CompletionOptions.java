/*
 * Holds one resolve provider flag for completion; as a primitive it reads false until set.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * Completion options.
 */
public class CompletionOptions {

	private boolean resolveProvider;

	public boolean isResolveProvider() {
		return resolveProvider;
	}

	public void setResolveProvider(boolean resolveProvider) {
		this.resolveProvider = resolveProvider;
	}

}
