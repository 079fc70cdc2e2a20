/*
 * One boolean capability flag with plain accessors. It starts false and cannot be null.
 */
package com.telbetix.jardis.core.lsp.model;

public class ReferenceClientCapabilities {

	private boolean dynamicRegistration;

	public boolean isDynamicRegistration() {
		return dynamicRegistration;
	}

	public void setDynamicRegistration(boolean dynamicRegistration) {
		this.dynamicRegistration = dynamicRegistration;
	}

}
