/*
 * Streams a legacy answer to an OutputStream piece by piece. The initialization writes the opening
 * object with type and serviceInfo. Column, row and node calls each append one JSON element to an
 * array named columns, rows or children, and the finalization closes the object. The fields
 * openArray and first carry state between calls: a call for a different array closes the current
 * one and opens the new one, and first decides whether a comma precedes an element. Calls must
 * come in that order on one instance, which holds the state of a single answer.
 */
package com.telbetix.kokos.restapi.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructureType;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Prints an action's answer in the legacy (v1) format: a "TelbetixTable" with "columns"
 * (code, text, lun, ogg) and "rows" whose "fields" hold each cell as name and object (t, p, k), or a
 * "TelbetixTreeNode" with "children" (content and children), or the raw "data" of a CDATA.
 */
public class TelbetixDataStructureLegacyPrinter {

    /**
     * One mapper serves both the array elements and json(), which returns each value as a quoted,
     * escaped JSON literal.
     */
    private final ObjectMapper mapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
    private final ExecutionContext context;
    /**
     * The name of the array now open, or null when none is open.
     */
    private String openArray;
    /**
     * True until the first element of the open array is written. It decides whether a comma goes
     * first.
     */
    private boolean first;

    public TelbetixDataStructureLegacyPrinter(ExecutionContext context) {
        this.context = context;
    }

    public void printTelbetixDataStructureInitialization(OutputStream out, Fun fun) throws Exception {
        // The type comes from the FUN's component. EXB and TRE get their legacy names, and any
        // other type keeps its description.
        TelbetixDataStructureType type = TelbetixDataStructureType.getFromCode(fun.getComponent());
        String legacyType = switch (type) {
            case EXB -> "TelbetixTable";
            case TRE -> "TelbetixTreeNode";
            default -> type.getDescription();
        };
        // The object is left without its closing brace, so the arrays and data written later
        // become further fields of it.
        write(out, "{\"type\":" + json(legacyType) + ",\"serviceInfo\":{\"fun\":" + json(fun.toString())
                + ",\"serviceName\":" + json(fun.getService()) + "}");
    }

    public void printTelbetixDataColumns(OutputStream out, List<TelbetixDataColumn> columns) throws Exception {
        open(out, "columns");
        for (TelbetixDataColumn column : columns) {
            Map<String, Object> legacy = new LinkedHashMap<>();
            legacy.put("code", column.getName());
            legacy.put("text", column.getTitle());
            // The length is written as text, e.g. 10 gives "10".
            legacy.put("lun", column.getLength() != null ? String.valueOf(column.getLength()) : null);
            // T and P are joined with no separator, e.g. "CN" and "COL" give "CNCOL".
            legacy.put("ogg", column.getObj() != null ? column.getObj().getT() + column.getObj().getP() : null);
            element(out, legacy);
        }
    }

    public void printTelbetixDataRow(OutputStream out, TelbetixDataRow row) throws Exception {
        // The first row closes the columns array and opens rows, and later rows keep rows open.
        open(out, "rows");
        Map<String, Object> fields = new LinkedHashMap<>();
        row.getCells().forEach((name, cell) -> {
            Map<String, Object> object = new LinkedHashMap<>();
            object.put("t", cell.getObj() != null ? cell.getObj().getT() : "");
            object.put("p", cell.getObj() != null ? cell.getObj().getP() : "");
            // k takes the object's key first, then the cell value as text, and an empty string
            // when neither exists.
            object.put("k", cell.getObj() != null && cell.getObj().getK() != null ? cell.getObj().getK()
                    : cell.getValue() != null ? cell.getValue().toString() : "");
            // Each cell is keyed by its name and repeats that name inside, next to its object.
            fields.put(name, Map.of("name", name, "telbetixObject", object));
        });
        element(out, Map.of("fields", fields));
    }

    public void printTelbetixDataNode(OutputStream out, TelbetixDataNode node, boolean hasChildren) throws Exception {
        // Each node is one element of children, with its whole subtree built by legacyNode.
        open(out, "children");
        element(out, legacyNode(node));
    }

    /**
     * The node's value, the XML that holds a CDATA, as the raw "data" of the answer.
     */
    public void printCData(OutputStream out, TelbetixDataNode node) throws Exception {
        // Any open array is closed first, so data follows as a field of the outer object.
        close(out);
        write(out, ",\"data\":" + json(node.getValue()));
    }

    public void printTelbetixDataStructureFinalization(OutputStream out, Fun fun) throws Exception {
        // Any array still open is closed before the object. With no elements written, the output
        // is the initialization's object plus "}".
        close(out);
        write(out, "}");
    }

    private Map<String, Object> legacyNode(TelbetixDataNode node) {
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("t", node.getObj() != null ? node.getObj().getT() : "");
        content.put("p", node.getObj() != null ? node.getObj().getP() : "");
        content.put("k", node.getObj() != null && node.getObj().getK() != null ? node.getObj().getK() : "");
        content.put("text", node.getValue());
        Map<String, Object> legacy = new LinkedHashMap<>();
        legacy.put("content", content);
        // Children are built by recursion, and a null children list becomes an empty array.
        legacy.put("children", node.getChildren() == null ? List.of() : node.getChildren().stream().map(this::legacyNode).toList());
        return legacy;
    }

    private void open(OutputStream out, String array) throws Exception {
        // A call for the array already open appends to it. Only a change of name closes the
        // current array and opens another.
        if (!array.equals(openArray)) {
            close(out);
            write(out, ",\"" + array + "\":[");
            openArray = array;
            first = true;
        }
    }

    private void close(OutputStream out) throws Exception {
        if (openArray != null) {
            write(out, "]");
            openArray = null;
        }
    }

    private void element(OutputStream out, Object element) throws Exception {
        // Every element but the first in its array is preceded by a comma.
        write(out, (first ? "" : ",") + mapper.writeValueAsString(element));
        first = false;
    }

    private String json(Object value) throws Exception {
        return mapper.writeValueAsString(value);
    }

    private static void write(OutputStream out, String text) throws Exception {
        // The text is written as UTF-8 bytes, and nothing here flushes the stream.
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
