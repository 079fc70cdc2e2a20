/*
 * Carries one boolean flag, includeDeclaration, which reads false until setIncludeDeclaration is
 * called.
 */
package com.telbetix.jardis.core.lsp.model;

public class ReferenceContext {

	private boolean includeDeclaration;

	public boolean isIncludeDeclaration() {
		return includeDeclaration;
	}

	public void setIncludeDeclaration(boolean includeDeclaration) {
		this.includeDeclaration = includeDeclaration;
	}

}
