/*
 * A tree node for the client, with getType fixed to TRE. Nodes nest through children, which starts
 * as an empty LinkedList, so a leaf has an empty list rather than null unless setChildren is given
 * null. UIPopupDTO uses this same type as the root whose children are buttons.
 */
package com.telbetix.service.dto.tree;

import com.telbetix.service.dto.TelbetixDataStructureDTO;
import com.telbetix.service.dto.TelbetixObjectDTO;
import com.telbetix.service.dto.table.TelbetixRowDTO;

import java.util.LinkedList;
import java.util.List;

/**
 * A tree node, as sent to the client: its object, the row it carries and its children.
 */
public class TelbetixTreeNodeDTO extends TelbetixDataStructureDTO {

	private static final long serialVersionUID = 1L;
	/**
	 * content and row are independent, and both stay null until they are set.
	 */
	private TelbetixObjectDTO content;
	private TelbetixRowDTO row;
	private List<TelbetixTreeNodeDTO> children = new LinkedList<>();

	@Override
	public String getType() {
		return "TRE";
	}

	public TelbetixObjectDTO getContent() {
		return content;
	}

	public void setContent(TelbetixObjectDTO content) {
		this.content = content;
	}

	public TelbetixRowDTO getRow() {
		return row;
	}

	public void setRow(TelbetixRowDTO row) {
		this.row = row;
	}

	public List<TelbetixTreeNodeDTO> getChildren() {
		return children;
	}

	public void setChildren(List<TelbetixTreeNodeDTO> children) {
		this.children = children;
	}
}
