/*
 * Holds the overwrite and ignore-if-exists flags for creating a file; both read false until set
 * and are not checked against each other.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * Options to create a file.
 */
public class CreateFileOptions {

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
