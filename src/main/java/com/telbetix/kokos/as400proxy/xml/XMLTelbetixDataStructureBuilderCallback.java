/*
 * Collects the parts handed over by the XML reader into the one structure given at construction,
 * changing it in place. Columns are used only when the structure is a table or a tree, rows only
 * by a table, and nodes only by a tree; parts of other kinds are dropped without notice. List
 * parts are appended, so a part that appears more than once in the XML accumulates. The redirect
 * function, setup and cover are replaced, so the last value read wins. Layouts are ignored.
 */
package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.model.data.TelbetixAction;
import com.telbetix.kokos.sdk.model.data.TelbetixCover;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a data structure: columns and rows go to a table, nodes to a tree, the rest to any
 * structure.
 */
public class XMLTelbetixDataStructureBuilderCallback implements XMLTelbetixDataStructureCallback {

	/**
	 * build returns this same instance, so every change made through the callbacks is already in
	 * it.
	 */
	private final TelbetixDataStructure structure;

	public XMLTelbetixDataStructureBuilderCallback(TelbetixDataStructure structure) {
		this.structure = structure;
	}

	public TelbetixDataStructure build() {
		return structure;
	}

	@Override
	public void handleRFunction(String rfunction) {
		structure.setRedirectFun(rfunction);
	}

	@Override
	public void handleGrid(List<TelbetixDataColumn> columns) {
		// For any structure other than a table or a tree, the columns are discarded.
		if (structure instanceof TelbetixDataTable table)
			table.setColumns(columns);
		else if (structure instanceof TelbetixDataTree tree)
			tree.setColumns(columns);
	}

	@Override
	public void handleRow(TelbetixDataRow row) {
		// Rows are added only to a table; for other structures they are lost.
		if (structure instanceof TelbetixDataTable table)
			table.getRows().add(row);
	}

	@Override
	public void handleNode(TelbetixDataNode node) {
		// Each node becomes a top-level child of the tree; this callback never nests nodes.
		if (structure instanceof TelbetixDataTree tree)
			tree.getChildren().add(node);
	}

	@Override
	public void handleButtons(List<TelbetixDataNode> buttons) {
		// With two Buttons groups of 2 and 3 nodes, the first call creates and stores a list, and
		// the second appends to it, giving 5 buttons.
		list(structure.getButtons(), structure::setButtons).addAll(buttons);
	}

	@Override
	public void handleMessages(List<TelbetixMessage> messages) {
		list(structure.getMessages(), structure::setMessages).addAll(messages);
	}

	@Override
	public void handleActions(List<TelbetixAction> actions) {
		list(structure.getActions(), structure::setActions).addAll(actions);
	}

	@Override
	public void handleSetup(TelbetixSetup setup) {
		structure.setSetup(setup);
	}

	@Override
	public void handleVariables(List<TelbetixVariable> variables) {
		list(structure.getVariables(), structure::setVariables).addAll(variables);
	}

	@Override
	public void handleCover(TelbetixCover cover) {
		structure.setCover(cover);
	}

	/**
	 * No built structure holds a layout: only the streaming printer writes one.
	 */
	@Override
	public void handleLayout(TelbetixLayout layout) {
		// Nothing to keep.
	}

	/**
	 * Returns the structure's current list or, when that list is null, creates an empty one and
	 * stores it through the setter first, so the caller's addAll goes into the list the structure
	 * holds.
	 */
	private static <T> List<T> list(List<T> current, java.util.function.Consumer<List<T>> setter) {
		if (current != null)
			return current;
		List<T> created = new ArrayList<>();
		setter.accept(created);
		return created;
	}
}
