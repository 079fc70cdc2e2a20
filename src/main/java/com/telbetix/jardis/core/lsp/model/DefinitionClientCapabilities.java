/*
 * Holds the dynamic registration and link support flags for definition requests; both are
 * primitive booleans, so an unset flag reads the same as false.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * Client Capabilities for a ((#DefinitionRequest)).
 */
public class DefinitionClientCapabilities {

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
