/*
 * Two independent file-rename flags that both start false. Nothing here reconciles them, so both
 * may be true at once.
 */
package com.telbetix.jardis.core.lsp.model;

public class RenameFileOptions {

	private boolean overwrite;
	private boolean ignoreIfExists;

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public boolean isIgnoreIfExists() {
		return ignoreIfExists;
	}

	public void setIgnoreIfExists(boolean ignoreIfExists) {
		this.ignoreIfExists = ignoreIfExists;
	}

}
