package com.telbetix.jardis.core.lsp.model;

/**
 * Workspace client capabilities specific to code lenses.
 */
public class CodeLensWorkspaceClientCapabilities {

	/**
	 * Primitive boolean: an absent refreshSupport reads as false.
	 */
	private boolean refreshSupport;

	public boolean isRefreshSupport() {
		return refreshSupport;
	}

	public void setRefreshSupport(boolean refreshSupport) {
		this.refreshSupport = refreshSupport;
	}

}
