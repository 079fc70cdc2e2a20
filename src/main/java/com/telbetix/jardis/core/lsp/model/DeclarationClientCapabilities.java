/*
 * Holds two declaration flags, dynamic registration and link support, each a primitive boolean
 * that reads false until its setter is called.
 */
package com.telbetix.jardis.core.lsp.model;

public class DeclarationClientCapabilities {

	private boolean dynamicRegistration;
	private boolean linkSupport;

	public boolean isDynamicRegistration() {
		return dynamicRegistration;
	}

	public void setDynamicRegistration(boolean dynamicRegistration) {
		this.dynamicRegistration = dynamicRegistration;
	}

	public boolean isLinkSupport() {
		return linkSupport;
	}

	public void setLinkSupport(boolean linkSupport) {
		this.linkSupport = linkSupport;
	}

}
