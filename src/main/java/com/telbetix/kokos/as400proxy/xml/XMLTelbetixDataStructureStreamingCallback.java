/*
 * Passes each parsed piece of a data structure straight to the printer as the parser reports it,
 * so nothing is buffered here. Columns, rows and nodes go to the stream given at construction. The
 * other parts use printer calls that take no stream. The printer and stream are shared by every
 * call, so the order of callbacks is the order of output.
 */
package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.model.data.TelbetixAction;
import com.telbetix.kokos.sdk.model.data.TelbetixCover;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;

import java.io.OutputStream;
import java.util.List;

/**
 * Writes each part through the printer as soon as it is read: columns, rows and nodes (with their
 * children) to the output, the rest to the printer's final part.
 */
public class XMLTelbetixDataStructureStreamingCallback implements XMLTelbetixDataStructureCallback {

	private final TelbetixDataStructurePrinter printer;
	private final OutputStream out;

	public XMLTelbetixDataStructureStreamingCallback(TelbetixDataStructurePrinter printer, OutputStream out) {
		this.printer = printer;
		this.out = out;
	}

	@Override
	public void handleRFunction(String rfunction) {
		printer.printRedirectFun(rfunction);
	}

	@Override
	public void handleGrid(List<TelbetixDataColumn> columns) throws Exception {
		printer.printTelbetixDataColumns(out, columns);
	}

	@Override
	public void handleRow(TelbetixDataRow row) throws Exception {
		printer.printTelbetixDataRow(out, row);
	}

	@Override
	public void handleNode(TelbetixDataNode node) throws Exception {
		// A null children list counts as no children, so a leaf is printed with hasChildren false
		// and gets no closure call.
		boolean hasChildren = node.getChildren() != null && !node.getChildren().isEmpty();
		printer.printTelbetixDataNode(out, node, hasChildren);
		// Children are printed recursively before the closure, so each closure follows all of its
		// node's descendants; e.g. A with children B and C gives A, B, C, then the closure of A.
		if (hasChildren) {
			for (TelbetixDataNode child : node.getChildren())
				handleNode(child);
			printer.printTelbetixDataNodeClosure(out);
		}
	}

	@Override
	public void handleButtons(List<TelbetixDataNode> buttons) {
		printer.printButtons(buttons);
	}

	@Override
	public void handleMessages(List<TelbetixMessage> messages) {
		// The lists become arrays for the printer's array parameters; a null list throws
		// NullPointerException here.
		printer.printMessage(messages.toArray(TelbetixMessage[]::new));
	}

	@Override
	public void handleActions(List<TelbetixAction> actions) {
		printer.printAction(actions.toArray(TelbetixAction[]::new));
	}

	@Override
	public void handleSetup(TelbetixSetup setup) {
		printer.printSetup(setup);
	}

	@Override
	public void handleVariables(List<TelbetixVariable> variables) {
		printer.printVariable(variables.toArray(TelbetixVariable[]::new));
	}

	@Override
	public void handleCover(TelbetixCover cover) {
		printer.printCover(cover);
	}

	@Override
	public void handleLayout(TelbetixLayout layout) {
		// A null layout is left out, while the setup and cover are passed on even when null.
		if (layout != null)
			printer.printTelbetixLayout(layout);
	}
}
