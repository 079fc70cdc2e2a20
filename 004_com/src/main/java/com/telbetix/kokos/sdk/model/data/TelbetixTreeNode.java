package com.telbetix.kokos.sdk.model.data;

import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A node's row holds one cell per column defined on the tree, so the row and the tree columns must
 * stay aligned.
 */
@Deprecated
public class TelbetixTreeNode {
	
//  	Symbol 	 Default value 	 Description 	 Type
//  	content 	 N.A. 	 Object represented by node 	 TelbetixObjectDef
//  	row 	 N.A. 	 Row with cells for each column defined in parent tree node 	 TelbetixRow
//  	children 	 N.A. 	 List of node children 	 List of TelbetixTreeNode

	private List<TelbetixTreeNode> children = new ArrayList<TelbetixTreeNode>();
	private TelbetixObject content;
	private TelbetixRow row;
	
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

	public TelbetixRow getRow() {
		return row;
	}

	public void setRow(TelbetixRow row) {
		this.row = row;
	}

	/**
	 * Children are not converted here; the caller must walk them. A null content leaves obj, icon,
	 * value and fun unset, and a null row leaves cells unset.
	 */
	public TelbetixDataNode toTelbetixDataNode(List<TelbetixColumn> columns) {

		TelbetixDataNodeBuilder builder = TelbetixDataNodeBuilder.builder();
		
		if (this.content != null) {
			builder.obj(this.content.toTelbetixDataObj());
			builder.icon(this.content.getI());
			builder.value(this.content.getText());
			builder.fun(this.content.getExec());
		}

		// The columns argument must cover every cell code the row needs, otherwise the row
		// conversion fails.
		if (this.row != null)
			builder.cells(this.row.toTelbetixDataRow(columns));
		
		return builder.build();
	}
	
}
