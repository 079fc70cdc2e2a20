/*
 * Holds one client flag for call hierarchy support; as a primitive it reads false until set.
 */
package com.telbetix.jardis.core.lsp.model;

public class CallHierarchyClientCapabilities {

	private boolean dynamicRegistration;

	public boolean isDynamicRegistration() {
		return dynamicRegistration;
	}

	public void setDynamicRegistration(boolean dynamicRegistration) {
		this.dynamicRegistration = dynamicRegistration;
	}

}
