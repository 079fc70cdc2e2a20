package com.telbetix.jardis.core.lsp.model;

/**
 * Capabilities specific to the change annotation support
 */
public class ChangeAnnotationSupport {

	/**
	 * Primitive boolean, so an absent groupsOnLabel is indistinguishable from false.
	 */
	private boolean groupsOnLabel;

	public boolean isGroupsOnLabel() {
		return groupsOnLabel;
	}

	public void setGroupsOnLabel(boolean groupsOnLabel) {
		this.groupsOnLabel = groupsOnLabel;
	}

}
