package com.telbetix.service.dto;

import com.telbetix.service.dto.tree.TelbetixTreeNodeDTO;

import java.io.Serializable;

/**
 * The popup of a table, as sent to the client: a tree whose children are its buttons.
 */
public class UIPopupDTO implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The root of the popup tree; each button is one of its children.
	 */
	private TelbetixTreeNodeDTO telbetixTreeNode;

	public TelbetixTreeNodeDTO getTelbetixTreeNode() {
		return telbetixTreeNode;
	}

	public void setTelbetixTreeNode(TelbetixTreeNodeDTO telbetixTreeNode) {
		this.telbetixTreeNode = telbetixTreeNode;
	}
}
