/*
 * Holds one flag, showInList, read and written through its bean accessors. It defaults to false.
 */
package com.telbetix.kokos.entities.model.definition;

public class SecondaryServiceField {

	boolean showInList;

	public boolean isShowInList() {
		return showInList;
	}

	public void setShowInList(boolean showInList) {
		this.showInList = showInList;
	}
}
