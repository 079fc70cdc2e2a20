package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.model.data.TelbetixColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixRow;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.model.data.TelbetixTreeNode;
import com.telbetix.kokos.sdk.model.data.TelbetixUIPopup;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;

import java.io.OutputStream;
import java.util.List;

/**
 * Base for services that stream their result: each write call appends one section straight to out
 * through the printer, so output order equals call order.
 */
public class AbstractStreamingService {

	/**
	 * Both printer and out are null until a subclass's execute assigns them; any write before that
	 * throws NullPointerException.
	 */
	protected TelbetixDataStructurePrinter printer;
	/**
	 * This stream is used to send the topmost data structure back.
	 * Most of the time data structures are composed of tree-like grids
	 * (TelbetixRows, TelbetixDataRows, TelbetixTreeNodes) which may contains many rows. Each
	 * row or node contain a text-encoded json. Such json object can be dinamically
	 * appended to this stream to avoid burdening memory.
	 */
	protected OutputStream out;

	public void writeDataNode(TelbetixDataNode node, boolean hasChildren) throws Exception {
		printer.printTelbetixDataNode(out, node, hasChildren);
	}

	@Deprecated
	public void writeTreeNode(TelbetixTreeNode node, boolean hasChildren) throws Exception {
		printer.printTelbetixTreeNode(out, node, hasChildren);
	}

	/**
	 * @deprecated
	 * @throws Exception
	 */
	@Deprecated
	public void writeClosingOfTreeNodeChildren() throws Exception {
		printer.printClosingOfTelbetixTreeNodeChildren(out);
	}

	/**
	 * Closes the node opened by writeDataNode; every opened node needs exactly one closure or the
	 * streamed structure stays unbalanced.
	 */
	public void writeDataNodeClosure() throws Exception {
		printer.printTelbetixDataNodeClosure(out);
	}

	@Deprecated
	public void writeColumns(List<TelbetixColumn> columns) throws Exception {
		printer.printTelbetixColumns(out, columns);
	}

	public void writeDataColumns(List<TelbetixDataColumn> columns) throws Exception {
		printer.printTelbetixDataColumns(out, columns);
	}

	@Deprecated
	public void writeColumn(TelbetixColumn column) throws Exception {
		printer.printTelbetixColumn(out, column);
	}

	public void writeDataColumn(TelbetixDataColumn column) throws Exception {
		printer.printTelbetixDataColumn(out, column);
	}

	@Deprecated
	public void writeRow(TelbetixRow row) throws Exception {
		printer.printTelbetixRow(out, row);
	}

	public void writeDataRow(TelbetixDataRow row) throws Exception {
		printer.printTelbetixDataRow(out, row);
	}

	public void writeMessage(TelbetixMessage message) throws Exception {
		printer.printMessage(out, message);
	}

	public void writeRawData(String xml) throws Exception {
		printer.printTelbetixRawData(out, xml);
	}

	public void writeRawDataContent(String content) throws Exception {
		printer.printTelbetixRawDataContent(out, content);
	}

	@Deprecated
	public void writeUIPopup(TelbetixUIPopup uiPopup) throws Exception {
		printer.printUIPopup(out, uiPopup);
	}

	public void writeButtons(List<TelbetixDataNode> nodes) throws Exception {
		printer.printButtons(out, nodes);
	}

	/**
	 * Writes the SCH section of the structure.
	 * 
	 * @param sch
	 * @throws Exception
	 */
	public void writeSch(TelbetixSch sch) throws Exception {
		printer.printTelbetixSch(out, sch);
	}

	/**
	 * Writes the LAY section of the structure.
	 * 
	 * @param lay
	 * @throws Exception
	 */
	public void writeLayout(TelbetixDataLayout lay) throws Exception {
		printer.printTelbetixLayout(out, lay);
	}

	/**
	 * Unlike the write methods this writes nothing now; the message is only handed to the printer
	 * to hold.
	 */
	public void appendMessage(TelbetixMessage message) {
		printer.addMessage(message);
	}

}
