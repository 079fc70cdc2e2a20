/*
 * Holds one flag, prepareProvider, which is false until it is set explicitly.
 */
package com.telbetix.jardis.core.lsp.model;

public class RenameOptions {

	private boolean prepareProvider;

	public boolean isPrepareProvider() {
		return prepareProvider;
	}

	public void setPrepareProvider(boolean prepareProvider) {
		this.prepareProvider = prepareProvider;
	}

}
