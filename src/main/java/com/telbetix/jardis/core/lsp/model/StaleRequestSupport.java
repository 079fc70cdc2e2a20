/*
 * Holds a cancel flag and a string array. The array accessors store and return the same reference,
 * so an element change made by any holder is shared. The array stays null until it is set.
 */
package com.telbetix.jardis.core.lsp.model;

public class StaleRequestSupport {

	private boolean cancel;
	private String[] retryOnContentModified;

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public String[] getRetryOnContentModified() {
		return retryOnContentModified;
	}

	public void setRetryOnContentModified(String[] retryOnContentModified) {
		this.retryOnContentModified = retryOnContentModified;
	}

}
