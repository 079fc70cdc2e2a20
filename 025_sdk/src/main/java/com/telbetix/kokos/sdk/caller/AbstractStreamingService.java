/*
 * Forwards every write call to the shared TelbetixDataStructurePrinter, so output appears in
 * exactly the order the methods are called. The writers that take a stream pass the protected out
 * field, while the others hand the printer only their argument. Neither field is set here, so
 * printer and out must be assigned by a subclass or by code in this package before any call, or
 * the first call throws a NullPointerException. Deprecated tree-node, column and row writers sit
 * beside their data-node, data-column and data-row equivalents.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.model.ApiVersion;
import com.telbetix.kokos.sdk.model.data.TelbetixAction;
import com.telbetix.kokos.sdk.model.data.TelbetixColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixRow;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import com.telbetix.kokos.sdk.model.data.TelbetixTreeNode;
import com.telbetix.kokos.sdk.model.data.TelbetixUIPopup;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;

import java.io.OutputStream;
import java.util.List;

public class AbstractStreamingService {

  /**
   * Renders every model object and also supplies the version that getApiVersion reports.
   */
  protected TelbetixDataStructurePrinter printer;
  /**
   * Shared by the stream-taking writers; nothing in this class opens, flushes or closes it.
   */
  protected OutputStream out;

  /**
   * Delegates to the printer, so the reported version always belongs to whatever will format the
   * output.
   */
  public ApiVersion getApiVersion() {
    return printer.getVersion();
  }

  /**
   * closeTag is forwarded unchanged, and this class keeps no nesting state, so matching an
   * unclosed node with a later writeDataNodeClosure is left to the caller.
   */
  public void writeDataNode(TelbetixDataNode dataNode, boolean closeTag) throws Exception {
    printer.printTelbetixDataNode(out, dataNode, closeTag);
  }

  @Deprecated
  public void writeTreeNode(TelbetixTreeNode treeNode, boolean closeTag) throws Exception {
    printer.printTelbetixTreeNode(out, treeNode, closeTag);
  }

  @Deprecated
  public void writeClosingOfTreeNodeChildren() throws Exception {
    printer.printClosingOfTelbetixTreeNodeChildren(out);
  }

  /**
   * Writes only a closing marker and does no checking, so each call has to match a node the caller
   * left open earlier.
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

  /**
   * Varargs, so a call with no arguments forwards an empty array to the printer.
   */
  public void writeMessage(TelbetixMessage... message) throws Exception {
    printer.printMessage(message);
  }

  public void writeRawData(String rawDataXml) throws Exception {
    printer.printTelbetixRawData(out, rawDataXml);
  }

  /**
   * Goes through a different printer method than writeRawData, which receives a whole XML string;
   * any difference in wrapping or escaping is handled by the printer.
   */
  public void writeRawDataContent(String content) throws Exception {
    printer.printTelbetixRawDataContent(out, content);
  }

  @Deprecated
  public void writeUIPopup(TelbetixUIPopup uiPopup) throws Exception {
    printer.printUIPopup(uiPopup);
  }

  public void writeButtons(List<TelbetixDataNode> dataNodes) throws Exception {
    printer.printButtons(dataNodes);
  }

  /**
   * This writer and the ones after it declare no checked exception.
   */
  public void writeSch(TelbetixSch sch) {
    printer.printTelbetixSch(sch);
  }

  public void writeLayout(TelbetixLayout sl) {
    printer.printTelbetixLayout(sl);
  }

  public void writeAction(TelbetixAction... sa) {
    printer.printAction(sa);
  }

  public void writeSetup(TelbetixSetup telbetixSetup) {
    printer.printSetup(telbetixSetup);
  }

  public void writeVariable(TelbetixVariable... telbetixVariables) {
    printer.printVariable(telbetixVariables);
  }
}
