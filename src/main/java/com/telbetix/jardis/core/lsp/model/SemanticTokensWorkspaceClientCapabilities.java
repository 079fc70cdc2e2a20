/*
 * One flag, refreshSupport, which reads false until setRefreshSupport is called.
 */
package com.telbetix.jardis.core.lsp.model;

public class SemanticTokensWorkspaceClientCapabilities {

	private boolean refreshSupport;

	public boolean isRefreshSupport() {
		return refreshSupport;
	}

	public void setRefreshSupport(boolean refreshSupport) {
		this.refreshSupport = refreshSupport;
	}

}
