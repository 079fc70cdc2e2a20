package it.zenviro.loocup.connector.reader;

import it.zenviro.transformer.tree.TelbetixTreeNode;

import java.io.Serializable;

/**
 * The popup of a data structure: a tree whose children are its buttons.
 */
public class UIPopup implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The root node. The converters drop a popup whose node is null.
	 */
	private TelbetixTreeNode telbetixTreeNode;

	public TelbetixTreeNode getTelbetixTreeNode() {
		return telbetixTreeNode;
	}

	public void setTelbetixTreeNode(TelbetixTreeNode telbetixTreeNode) {
		this.telbetixTreeNode = telbetixTreeNode;
	}
}
