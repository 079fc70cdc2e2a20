/*
 * Holds the recursive and ignore-if-not-exists flags for deleting a file; both read false until
 * set and are independent of each other.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * Delete file options
 */
public class DeleteFileOptions {

	private boolean recursive;
	private boolean ignoreIfNotExists;

	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	public boolean isIgnoreIfNotExists() {
		return ignoreIfNotExists;
	}

	public void setIgnoreIfNotExists(boolean ignoreIfNotExists) {
		this.ignoreIfNotExists = ignoreIfNotExists;
	}

}
