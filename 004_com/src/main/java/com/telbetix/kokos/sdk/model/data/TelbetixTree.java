package com.telbetix.kokos.sdk.model.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The type comes from the TRE description, and getType returns this field.
 */
@Deprecated
public class TelbetixTree extends TelbetixDataStructure {

//  	Symbol 	 Default value 	 Description 	 Type
//  	type 	 TRE 	 Tree type 	 TRE
//  	content 	 N.A. 	 Object represented by root node 	 TelbetixObjectDef
//  	children 	 N.A. 	 List of child nodes 	 List of TelbetixTreeNode
//  	columns 	 N.A. 	 Column defs valid for all tree nodes 	 List of TelbetixColumnDef

	protected String type = TelbetixDataStructureType.TRE.getDescription();

	/**
	 * Children start as an empty list. Columns, by contrast, start null and stay so until set.
	 */
	private List<TelbetixTreeNode> children = new ArrayList<>();
	private TelbetixObject content;
	/**
	 * These column definitions are what nodes need when converting their rows. While the field is
	 * null, any node with a row has no columns to map against.
	 */
	private List<TelbetixColumn> columns;

	@Override
	public String getType() {
		return this.type;
	}

	public List<TelbetixTreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TelbetixTreeNode> children) {
		this.children = children;
	}

	public TelbetixObject getContent() {
		return content;
	}

	public void setContent(TelbetixObject content) {
		this.content = content;
	}

	public List<TelbetixColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<TelbetixColumn> columns) {
		this.columns = columns;
	}
	
}
