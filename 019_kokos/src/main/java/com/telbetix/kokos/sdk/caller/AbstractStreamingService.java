/*
 * Gives service subclasses write helpers that all delegate to a shared printer. Helpers for stream
 * data (nodes, node closures, columns, rows, raw data) pass the output stream along. The others
 * (messages, buttons, schema, layout, actions, setup, variables) call the printer without it. Both
 * fields are set by the subclasses' execute entry points before business code runs, so any helper
 * called earlier throws a NullPointerException on the unset printer.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.model.data.TelbetixAction;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;

import java.io.OutputStream;
import java.util.List;

/**
 * Methods common to various FUN implementations.
 *
 */
public class AbstractStreamingService {

	protected TelbetixDataStructurePrinter printer;
	protected OutputStream out;

	public void writeDataNode(TelbetixDataNode telbetixDataNode, boolean hasChildren) throws Exception {
		printer.printTelbetixDataNode(out, telbetixDataNode, hasChildren);
	}

	public void writeDataNodeClosure() throws Exception {
		printer.printTelbetixDataNodeClosure(out);
	}

	public void writeDataColumns(List<TelbetixDataColumn> columns) throws Exception {
		printer.printTelbetixDataColumns(out, columns);
	}

	public void writeDataColumn(TelbetixDataColumn column) throws Exception {
		printer.printTelbetixDataColumn(out, column);
	}

	public void writeDataRow(TelbetixDataRow row) throws Exception {
		printer.printTelbetixDataRow(out, row);
	}

	/**
	 * Unlike the stream writers, messages go to the printer alone, so where they end up is decided
	 * by the printer rather than by out.
	 */
	public void writeMessage(TelbetixMessage... telbetixMessages) throws Exception {
		printer.printMessage(telbetixMessages);
	}

	public void writeRawData(String rawData) throws Exception {
		printer.printTelbetixRawData(out, rawData);
	}

	/**
	 * Buttons, like messages, are handed to the printer without the output stream.
	 */
	public void writeButtons(List<TelbetixDataNode> buttons) throws Exception {
		printer.printButtons(buttons);
	}

	public void writeSch(TelbetixSch telbetixSch) {
		printer.printTelbetixSch(telbetixSch);
	}

	public void writeLayout(TelbetixLayout telbetixLayout) {
		printer.printTelbetixLayout(telbetixLayout);
	}

	public void writeAction(TelbetixAction... telbetixAction) {
		printer.printAction(telbetixAction);
	}
	
	public void writeSetup(TelbetixSetup telbetixSetup) {
		printer.printSetup(telbetixSetup);
	}

	public void writeVariable(TelbetixVariable... telbetixVariable) {
		printer.printVariable(telbetixVariable);
	}

}
