/*
 * Mutable holder for a workspace-folders capability: a supported flag plus a change-notifications
 * value whose type the caller picks through the generic parameter.
 */
package com.telbetix.jardis.core.lsp.model;

public class WorkspaceFoldersServerCapabilities<T> {
	
	private boolean supported;
	private T changeNotifications;
	
	public boolean isSupported() {
		return supported;
	}
	public void setSupported(boolean supported) {
		this.supported = supported;
	}
	public T getChangeNotifications() {
		return changeNotifications;
	}
	public void setChangeNotifications(T changeNotifications) {
		this.changeNotifications = changeNotifications;
	}

}
