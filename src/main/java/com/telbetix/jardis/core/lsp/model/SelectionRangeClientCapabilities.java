/*
 * One dynamicRegistration flag that reads false until its setter is called.
 */
package com.telbetix.jardis.core.lsp.model;

public class SelectionRangeClientCapabilities {


	private boolean dynamicRegistration;

	public boolean isDynamicRegistration() {
		return dynamicRegistration;
	}

	public void setDynamicRegistration(boolean dynamicRegistration) {
		this.dynamicRegistration = dynamicRegistration;
	}

}
