/*
 * Holds a single dynamic registration flag for configuration changes, which reads as false until
 * set.
 */
package com.telbetix.jardis.core.lsp.model;

public class DidChangeConfigurationClientCapabilities {

	private boolean dynamicRegistration;

	public boolean isDynamicRegistration() {
		return dynamicRegistration;
	}

	public void setDynamicRegistration(boolean dynamicRegistration) {
		this.dynamicRegistration = dynamicRegistration;
	}

}
