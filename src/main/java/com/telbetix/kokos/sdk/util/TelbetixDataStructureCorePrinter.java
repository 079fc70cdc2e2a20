package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stampa la struttura dati in formato core.
 */
public class TelbetixDataStructureCorePrinter extends TelbetixDataStructurePrinter {

  /**
   * Maps column name to column title; rows and node cells use the title as the JSON key when one
   * is registered, otherwise the raw name.
   */
  private final Map<String, String> columnTitles = new HashMap<>();

  public TelbetixDataStructureCorePrinter() {
    this(null);
  }

  public TelbetixDataStructureCorePrinter(ExecutionContext context) {
    super(context);
    // Empty rows and nodes still emit an empty data array; empty columns emit nothing, since
    // columns are never written here.
    EMPTY_ROW_FIELD = ",\"data\":[]";
    EMPTY_COLUMN_FIELD = "";
    EMPTY_NODE_FIELD = ",\"data\":[]";
  }


  /**
   * Questa implementazione non aggiunge nulla nello stream: registra soltanto i titoli delle colonne,
   * usati come chiavi dei valori di righe e nodi.
   * @param out lo stream nel quale scrivere
   * @param columns la lista di colonne da serializzare
   */
  @Override
  public void printTelbetixDataColumns(OutputStream out, List<TelbetixDataColumn> columns) {
    lastElementWritten = null;
    // Marks columns and nodes as already written although nothing reaches the stream, so the
    // parent printer does not add its own empty placeholders.
    isNodeWritten = true;
    isColumnWritten = true;
    for (TelbetixDataColumn column : columns) {
      columnTitles.put(column.getName(), column.getTitle());
    }
  }

  /**
   * Questa implementazione non aggiunge nulla nello stream: registra soltanto il titolo della colonna,
   * usato come chiave dei valori di righe e nodi.
   * @param out lo stream nel quale scrivere
   * @param col l'oggetto da serializzare
   */
  @Override
  public void printTelbetixDataColumn(OutputStream out, TelbetixDataColumn col) {
    lastElementWritten = null;
    isNodeWritten = true;
    isColumnWritten = true;
    columnTitles.put(col.getName(), col.getTitle());
  }

  @Override
  public void printTelbetixDataRow(OutputStream out, TelbetixDataRow row) throws Exception {
    // A new data array opens whenever the previous element was not a row, including the very first
    // row.
    if (lastElementWritten == null || lastElementWritten.compareTo(DATA_TYPE.ROW) != 0) {
      out.write(utf8Encode(",\"data\": ["));
      firstElement = true;
    }

    if (!firstElement) {
      out.write(utf8Encode(","));
    }

    Map<String, String> rowMap = new HashMap<>();

    row.getCells().forEach((k, v) -> {
          // The decode wins over the value; a cell with neither is written as null.
          String value = v.getDecode()!= null ? v.getDecode() : v.getValue() != null ? v.getValue().toString() : null;
          if (columnTitles.get(k) != null) {
            k = columnTitles.get(k);
          }
          rowMap.put(k, value);
    });

    // Keys follow HashMap order, so field order inside a row object is not stable.
    out.write(mapper.writeValueAsBytes(rowMap));
    out.flush();
    firstElement = false;
    lastElementWritten = DATA_TYPE.ROW;
    isRowWritten = true;
  }

  @Override
  public void printTelbetixDataNode(OutputStream out, TelbetixDataNode node, boolean hasChildren) throws Exception {
    // chiudo la sezione colonne
    if (lastElementWritten != null && lastElementWritten.compareTo(DATA_TYPE.COLUMN) == 0) {
      out.write(utf8Encode("]"));
    }

    if (lastElementWritten == null || lastElementWritten.compareTo(DATA_TYPE.NODE) != 0) {
      out.write(utf8Encode(",\"data\": ["));
      firstElement = true;
    }

    if (!firstElement) {
      out.write(utf8Encode(","));
    }

    writeNodeJson(out, node);
    // With children the node object stays open; whoever prints the children must close both the
    // array and the object.
    if (hasChildren) {
      // Apro il nodo "children" se il padre contiene dei figli attraversabili
      out.write(utf8Encode(",\"children\": ["));
      firstElement = true;
    }
    else {
      // A node with no children is closed right away, so the next sibling gets a leading comma.
      printChildNodes(out, node);
      firstElement = false;
      out.write(utf8Encode("}"));
    }
    out.flush();
    lastElementWritten = DATA_TYPE.NODE;
    isNodeWritten = true;
  }

  private void printChildNodes(OutputStream out, TelbetixDataNode dataNode) throws Exception {

    // No empty children array is emitted for a leaf node.
    if (dataNode.getChildren().isEmpty()) {
      return;
    }
    out.write(utf8Encode(",\"children\": ["));

    boolean firstChild = true;
    for (TelbetixDataNode childNode : dataNode.getChildren()) {
      if (!firstChild) {
        out.write(utf8Encode(","));
      }
      writeNodeJson(out, childNode);
      printChildNodes(out, childNode);
      // The child object is closed here, after its own children have been written.
      out.write(utf8Encode("}"));
      firstChild = false;
    }
    out.write(utf8Encode("]"));
  }

  private void writeNodeJson(OutputStream out, TelbetixDataNode node) throws Exception {
    String value;
    value = node.getDecode() != null ? node.getDecode()
              : node.getValue() instanceof String ? (String) node.getValue() : null;
    out.write(utf8Encode("{"));
    String obj = "";
    if (node.getObj() != null) {
      // The obj string is T followed by P with no separator, for example "CN" plus "COL" gives
      // "CNCOL".
      obj = node.getObj().getT() + node.getObj().getP();
    }
    out.write(utf8Encode("\"obj\": "));
    out.write(mapper.writeValueAsBytes(obj));
    out.write(utf8Encode(",\"id\": "));
    out.write(mapper.writeValueAsBytes(node.getValue()));
    out.write(utf8Encode(",\"value\": "));
    out.write(mapper.writeValueAsBytes(value));

    for (Map.Entry<String, TelbetixDataCell> entry : node.getCells().entrySet()) {
      String key = entry.getKey();
      TelbetixDataCell cell = entry.getValue();
      Object cellValue = cell.getDecode() != null ? cell.getDecode() : cell.getValue();
      // Title substitution matches printTelbetixDataRow so rows and nodes share the same keys.
      if (columnTitles.get(key) !=null) key = columnTitles.get(key);
      out.write(utf8Encode(","));
      out.write(mapper.writeValueAsBytes(key));
      out.write(utf8Encode(": "));
      out.write(mapper.writeValueAsBytes(cellValue));
    }
  }

  @Override
  protected void _printActions(OutputStream out) {
  }

  @Override
  protected void _printSetup(OutputStream out) {
  }

  @Override
  protected void _printLayout(OutputStream out) {
  }

  @Override
  protected void _printScheda(OutputStream out) {
  }

  @Override
  protected void _printButtons(OutputStream out) {
  }

  @Override
  protected void _printVariables(OutputStream out) {
  }

  @Override
  protected void _printRedirectFun(OutputStream out) {
  }

  @Override
  protected void _printCover(OutputStream out) {
  }

  @Override
  protected void _printMeta(OutputStream out) {
  }
}
