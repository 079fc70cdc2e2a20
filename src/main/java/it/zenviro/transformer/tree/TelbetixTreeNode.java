package it.zenviro.transformer.tree;

import it.zenviro.transformer.TelbetixDataStructure;
import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.table.Row;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a legacy tree: the object it shows (its user object), the row of values it may carry,
 * and its children in order.
 */
public class TelbetixTreeNode extends TelbetixDataStructure {

	private static final long serialVersionUID = 1L;

	private TelbetixObject userObject;
	private Row row;
	private final List<TelbetixTreeNode> children = new ArrayList<>();

	/**
	 * A node without an object serves as a container, as the popup's tree does.
	 */
	public TelbetixTreeNode() {
	}

	public TelbetixTreeNode(TelbetixObject userObject) {
		this.userObject = userObject;
	}

	public TelbetixObject getUserObject() {
		return userObject;
	}

	/**
	 * getContent and getUserObject read the same field, so setContent changes both.
	 */
	public TelbetixObject getContent() {
		return userObject;
	}

	public void setContent(TelbetixObject content) {
		this.userObject = content;
	}

	public Row getRow() {
		return row;
	}

	public void setRow(Row row) {
		this.row = row;
	}

	public List<TelbetixTreeNode> getChildren() {
		return children;
	}

	/**
	 * Children keep their add order. Duplicates are allowed.
	 */
	public void add(TelbetixTreeNode child) {
		children.add(child);
	}
}
