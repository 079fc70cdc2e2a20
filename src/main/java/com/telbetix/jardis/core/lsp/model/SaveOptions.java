package com.telbetix.jardis.core.lsp.model;

/**
 * includeText defaults to false when it is not set.
 */
public class SaveOptions {

	/**
	 * The client is supposed to include the content on save.
	 */
	private boolean includeText;

	public boolean isIncludeText() {
		return includeText;
	}

	public void setIncludeText(boolean includeText) {
		this.includeText = includeText;
	}

}
