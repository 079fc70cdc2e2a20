/*
 * Forwards each write call to the held TelbetixDataStructurePrinter. Nodes, node closures,
 * columns, rows and raw data are printed to the protected OutputStream. Messages, buttons, sch,
 * layout, actions, setup and variables are passed to the printer without that stream, so the
 * printer alone decides where they go. Neither field is assigned in this class, so a subclass must
 * set printer, and out for the stream-taking calls, before any write.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.model.ApiVersion;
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

public class AbstractStreamingService {

    /**
     * Shared target of every call below; a null printer makes each method throw
     * NullPointerException.
     */
    protected TelbetixDataStructurePrinter printer;

    /**
     * Used only by the five stream-taking writes.
     */
    protected OutputStream out;

    /**
     * The version comes from whichever printer is installed, not from this class.
     */
    public ApiVersion getApiVersion() {
        return printer.getVersion();
    }

    public void writeDataNode(TelbetixDataNode node, boolean hasChildren) throws Exception {
        printer.printTelbetixDataNode(out, node, hasChildren);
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
     * Unlike writeDataNode, no stream is passed here.
     */
    public void writeMessage(TelbetixMessage... message) throws Exception {
        printer.printMessage(message);
    }

    public void writeRawData(String xml) throws Exception {
        printer.printTelbetixRawData(out, xml);
    }

    public void writeButtons(List<TelbetixDataNode> buttons) throws Exception {
        printer.printButtons(buttons);
    }

    public void writeSch(TelbetixSch sch) {
        printer.printTelbetixSch(sch);
    }

    public void writeLayout(TelbetixLayout lay) {
        printer.printTelbetixLayout(lay);
    }

    public void writeAction(TelbetixAction... actions) {
        printer.printAction(actions);
    }

    public void writeSetup(TelbetixSetup setup) {
        printer.printSetup(setup);
    }

    public void writeVariable(TelbetixVariable... variable) {
        printer.printVariable(variable);
    }
}
