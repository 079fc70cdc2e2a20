/*
 * Streams one JSON object to an OutputStream piece by piece, without building the whole response
 * in memory. printTelbetixDataStructureInitialization opens the object with "type" and
 * "serviceInfo". The caller then writes columns, rows or tree nodes, each kind into its own array.
 * firstElement and lastElementWritten track which array is open and whether the next element needs
 * a comma. Buttons, actions, messages, variables, sch, layout, setup, cover and redirectFun are
 * only buffered in fields, and printTelbetixDataStructureFinalization writes them by structure
 * type, closes the open array, adds debugInfo and closes the object. Each instance holds the state
 * for one response.
 */
package com.telbetix.kokos.sdk.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.data.DebugInfo;
import com.telbetix.kokos.sdk.model.data.TelbetixAction;
import com.telbetix.kokos.sdk.model.data.TelbetixCover;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructureType;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

public class TelbetixDataStructurePrinter {

    /**
     * Written at finalization when nothing of that kind was printed, so a TRE response still has
     * "children" and an EXB response still has "columns" and "rows".
     */
    protected String EMPTY_ROW_FIELD = ",\"rows\":[]";
    protected String EMPTY_COLUMN_FIELD = ",\"columns\":[]";
    protected String EMPTY_NODE_FIELD = ",\"children\":[]";

    protected Instant initialTimestamp;
    protected String redirectFun;
    protected TelbetixSch sch;
    protected TelbetixLayout layout;
    protected TelbetixSetup setup;
    protected TelbetixCover cover;
    /**
     * True when the next element in the open array needs no leading comma; it is reset to true
     * each time an array is opened.
     */
    protected boolean firstElement = true;
    /**
     * Kind of the array currently open in the output; null means no array has been opened yet. The
     * print methods use it to decide whether to write "]" and open a new array.
     */
    protected DATA_TYPE lastElementWritten;
    /**
     * These two flags make initialization and finalization write at most once per instance.
     */
    protected boolean isInitializationWritten = false;
    protected boolean isFinalizationWritten = false;
    /**
     * Checked at finalization to decide whether the empty placeholder fields are needed.
     */
    protected boolean isColumnWritten = false;
    protected boolean isRowWritten = false;
    protected boolean isNodeWritten = false;

    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    /**
     * Filled with timestamps and runtime metadata during finalization and then serialized into the
     * output.
     */
    protected DebugInfo debugInfo = new DebugInfo();

    protected enum DATA_TYPE {
        COLUMN,
        ROW,
        NODE,
    }

    ;

    protected final ObjectMapper mapper = new ObjectMapper();

    {
        // Null properties are left out of every object the mapper serializes (nodes, columns,
        // rows, buffered lists), but not out of the fields written by hand below.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    public static byte[] utf8Encode(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the inner content of a JSON string literal as UTF-8 bytes, without the surrounding
     * quotes, which callers write themselves. For example, a"b followed by a newline becomes
     * a\"b\n. Null input yields null, so callers check for null before passing the result to
     * out.write.
     */
    public static byte[] escapeSpecialCharacters(String input) {
        if (input == null) {
            return null;
        }
        StringBuilder escapedJson = new StringBuilder();

        char[] inputChars = input.toCharArray();
        for (char c : inputChars) {
            switch (c) {
                case '\"':
                    escapedJson.append("\\\"");
                    break;
                case '\\':
                    escapedJson.append("\\\\");
                    break;
                case '\b':
                    escapedJson.append("\\b");
                    break;
                case '\f':
                    escapedJson.append("\\f");
                    break;
                case '\n':
                    escapedJson.append("\\n");
                    break;
                case '\r':
                    escapedJson.append("\\r");
                    break;
                case '\t':
                    escapedJson.append("\\t");
                    break;
                default:
                    // Unicode escaping for control characters (C0, DEL and C1)
                    if (c < 0x20 || (c >= 0x7F && c <= 0x9F)) {
                        String unicode = String.format("\\u%04x", (int) c);
                        escapedJson.append(unicode);
                    } else {
                        escapedJson.append(c);
                    }
                    break;
            }
        }
        // Characters above 0x9F are kept as they are and become multi-byte UTF-8 sequences here.
        return utf8Encode(escapedJson.toString());
    }

    public  void printTelbetixDataStructureInitialization(OutputStream out, Fun fun) throws Exception {
        // A component of "*" writes nothing. Finalization has the same check, so neither end of
        // the object is written.
        if(fun.getComponent().equals("*")){
            return;
        }
        
        if(!isInitializationWritten) {
            // Finalization computes the execution time from this timestamp, so this method must
            // run first on the instance.
            initialTimestamp = Instant.now();
            TelbetixDataStructureType type = TelbetixDataStructureType.getFromCode(fun.getComponent());
            // The object is left open; finalization writes its closing brace. Because "type" is
            // written first, every later member can safely start with a comma.
            out.write(utf8Encode("{\"type\": \""));
            out.write(utf8Encode(type.getDescription()));
            out.write(utf8Encode("\""));
            out.write(utf8Encode(",\"serviceInfo\": {"));
            out.write(utf8Encode("\"fun\":"));
            // fun.toString() goes through the mapper, so it is emitted as a quoted, escaped JSON
            // string.
            out.write(mapper.writeValueAsBytes(fun.toString()));
            out.write(utf8Encode(",\"serviceName\":\"" + fun.getService() + "\""));
            out.write(utf8Encode("}"));
            isInitializationWritten = true;
        }
    }

    public  void printTelbetixDataStructureFinalization(OutputStream out, Fun fun) throws Exception {
        if(fun.getComponent().equals("*")){
            return;
        }
        
        if(!isFinalizationWritten) {
            TelbetixDataStructureType type = TelbetixDataStructureType.getFromCode(fun.getComponent());
            // TRE and EXB close their element array and add placeholders. EXD, FBK and RAW write
            // the buffered sch fields instead. Any other type gets only debugInfo and the closing
            // brace.
            switch (type) {
                case TRE:
                    // A non-null lastElementWritten means an array is still open. For a tree, any
                    // nested node must already have been closed with printTelbetixDataNodeClosure
                    // so that this "]" ends the top-level children array.
                    if (lastElementWritten != null) {
                        out.write(utf8Encode("]"));
                    }
                    if (!isNodeWritten) {
                        out.write(utf8Encode(EMPTY_NODE_FIELD));
                    }
                    _printButtons(out);
                    _printActions(out);
                    _printSetup(out);
                    _printLayout(out);
                    _printMessages(out);
                    _printVariables(out);
                    _printRedirectFun(out);
                    break;
                case EXB:
                    if (lastElementWritten != null) {
                        out.write(utf8Encode("]"));
                    }
                    if (!isColumnWritten) {
                        out.write(utf8Encode(EMPTY_COLUMN_FIELD));
                    }
                    if (!isRowWritten) {
                        out.write(utf8Encode(EMPTY_ROW_FIELD));
                    }
                    _printButtons(out);
                    _printActions(out);
                    _printSetup(out);
                    _printLayout(out);
                    _printMessages(out);
                    _printVariables(out);
                    _printRedirectFun(out);
                    // Only EXB responses carry the cover.
                    _printCover(out);
                    break;
                case EXD:
                case FBK:
                case RAW:
                    _printScheda(out);
                    _printButtons(out);
                    _printActions(out);
                    _printSetup(out);
                    _printLayout(out);
                    _printMessages(out);
                    _printVariables(out);
                    _printRedirectFun(out);
                    break;
                default:
                    break;
            }
            Instant finalTimestamp = Instant.now();
            debugInfo.setInitialTimestamp(initialTimestamp.toString());
            debugInfo.setFinalTimestamp(finalTimestamp.toString());
            // Milliseconds elapsed between initialization and this point.
            debugInfo.setExecutionTime_ms(initialTimestamp.until(finalTimestamp, ChronoUnit.MILLIS));
            debugInfo.setRuntime(MicroExecutorBaseConfiguration.getInstance().getMicroExecutorMetadata());
            out.write(utf8Encode(",\"debugInfo\": "));
            out.write(mapper.writeValueAsBytes(debugInfo));
            // Closes the object that initialization opened.
            out.write(utf8Encode("}"));
            out.flush();
            isFinalizationWritten = true;
        }
    }

    /**
     * Writes one tree node. Leaves (hasChildren false) are serialized whole. A node with children
     * is written field by field with its "children" array left open; the caller then prints the
     * children the same way and must close it with printTelbetixDataNodeClosure.
     */
    public  void printTelbetixDataNode(OutputStream out, TelbetixDataNode node, boolean hasChildren) throws Exception {
        // A columns array that is still open is closed before the tree's children array starts.
        if (lastElementWritten != null && lastElementWritten.compareTo(DATA_TYPE.COLUMN) == 0) {
            out.write(utf8Encode("]"));
        }
        // The first node opens the top-level "children" array. Later nodes, at any depth, see NODE
        // and write into whatever array is open. For example, root with children, then leaves A
        // and B, then a closure gives ,"children": [{"value": "root",...,"children": [A,B]} and
        // finalization adds the outer "]".
        if (lastElementWritten == null || lastElementWritten.compareTo(DATA_TYPE.NODE) != 0) {
            out.write(utf8Encode(",\"children\": ["));
            firstElement = true;
        }

        if(!hasChildren) {
            if(!firstElement) {
                out.write(utf8Encode(","));
            }
            // A leaf is written whole by the mapper, so its null properties are omitted.
            out.write(mapper.writeValueAsBytes(node));
            firstElement = false;
        } else {
            if(!firstElement) {
                out.write(utf8Encode(","));
            }
            // An inner node is written by hand so its "children" array can stay open. Each field
            // ends with a comma and "children" comes last, so the commas always end up valid.
            // "value" is always present, as an empty string when it is null.
            out.write(utf8Encode("{"));
            out.write(utf8Encode("\"value\": \""));
            if(node.getValue() != null) {
                out.write(escapeSpecialCharacters(node.getValue()));
            }
            out.write(utf8Encode("\","));
            if(node.getObj() != null) {
                out.write(utf8Encode("\"obj\": "));
                out.write(mapper.writeValueAsBytes(node.getObj()));
                out.write(utf8Encode(","));
            }
            if(node.getCells() != null) {
                out.write(utf8Encode("\"cells\": "));
                out.write(mapper.writeValueAsBytes(node.getCells()));
                out.write(utf8Encode(","));
            }
            if(node.getIcon() != null) {
                out.write(utf8Encode("\"icon\": \""));
                out.write(escapeSpecialCharacters(node.getIcon()));
                out.write(utf8Encode("\","));
            }
            if(node.getFun() != null) {
                out.write(utf8Encode("\"fun\": \""));
                out.write(escapeSpecialCharacters(node.getFun()));
                out.write(utf8Encode("\","));
            }
            if(node.isDisabled() != null) {
                out.write(utf8Encode("\"disabled\": "));
                out.write(utf8Encode(node.isDisabled() ? "true":"false"));
                out.write(utf8Encode(","));
            }
            if(node.getShape() != null) {
                out.write(utf8Encode("\"shape\": \""));
                out.write(utf8Encode(node.getShape()));
                out.write(utf8Encode("\","));
            }
            if(node.isForcedLeaf() != null) {
                out.write(utf8Encode("\"forcedLeaf\": "));
                out.write(utf8Encode(node.isForcedLeaf()? "true":"false"));
                out.write(utf8Encode(","));
            }
            if(node.getData() != null) {
                out.write(utf8Encode("\"data\": "));
                out.write(mapper.writeValueAsBytes(node.getData()));
                out.write(utf8Encode(","));
            }
            // Unlike the other fields, name is also left out when it is blank.
            if(node.getName() != null && !node.getName().isBlank()) {
                out.write(utf8Encode("\"name\": \""));
                out.write(escapeSpecialCharacters(node.getName()));
                out.write(utf8Encode("\","));
            }
            if(node.getOptions() != null) {
                out.write(utf8Encode("\"options\": "));
                out.write(mapper.writeValueAsBytes(node.getOptions()));
                out.write(utf8Encode(","));
            }
            if(node.getStyleName() != null) {
                out.write(utf8Encode("\"styleName\": "));
                out.write(mapper.writeValueAsBytes(node.getStyleName()));
                out.write(utf8Encode(","));
            }
            out.write(utf8Encode("\"children\": ["));
            // The next node written is the first child of this node, so it gets no leading comma.
            firstElement = true;
        }
        out.flush();
        // Marking NODE keeps later nodes from opening another top-level children array.
        lastElementWritten = DATA_TYPE.NODE;
        isNodeWritten = true;
    }

    /**
     * Writes "]}", which closes this node's children array and its object. Setting firstElement to
     * false makes the next sibling start with a comma.
     */
    public  void printTelbetixDataNodeClosure(OutputStream out) throws Exception {
        out.write(utf8Encode("]}"));
        out.flush();
        firstElement = false;
    }

    public  void printTelbetixDataColumns(OutputStream out, List<TelbetixDataColumn> columns) throws Exception {
        // An empty list still opens a columns array and marks COLUMN. Finalization then closes it
        // instead of writing the placeholder, giving ,"columns": [].
        if (columns.isEmpty()) {
            out.write(utf8Encode(",\"columns\": ["));
            lastElementWritten = DATA_TYPE.COLUMN;
            isColumnWritten = true;
        } else {
            for (TelbetixDataColumn col : columns) {
                printTelbetixDataColumn(out, col);
            }
        }
    }

    public  void printTelbetixDataColumn(OutputStream out, TelbetixDataColumn col) throws Exception {
        // Columns must come before any row or node; after either, an exception is thrown before
        // anything is written.
        if (lastElementWritten == DATA_TYPE.NODE) {
            throw new Exception("Printing columns after TelbetixDataNode is not allowed");
        } else if (lastElementWritten == DATA_TYPE.ROW) {
            throw new Exception("Printing columns after TelbetixDataRow is not allowed");
        } else if (lastElementWritten == null) {
            out.write(utf8Encode(",\"columns\": ["));
            firstElement = true;
        }

        if (!firstElement) {
            out.write(utf8Encode(","));
        }
        out.write(mapper.writeValueAsBytes(col));

        out.flush();
        firstElement = false;
        lastElementWritten = DATA_TYPE.COLUMN;
        isColumnWritten = true;
    }

    public  void printTelbetixDataRow(OutputStream out, TelbetixDataRow row) throws Exception {
        // A rows array is opened unless one is already open, and any other open array is closed
        // first. For example, two columns and then a row give ,"columns": [c1,c2],"rows": [r1.
        if (lastElementWritten == null || lastElementWritten.compareTo(DATA_TYPE.ROW) != 0) {
            if (lastElementWritten != null) {
                out.write(utf8Encode("]"));
            }
            out.write(utf8Encode(",\"rows\": ["));
            firstElement = true;
        }

        if (!firstElement) {
            out.write(utf8Encode(","));
        }
        out.write(mapper.writeValueAsBytes(row));
        out.flush();
        firstElement = false;
        lastElementWritten = DATA_TYPE.ROW;
        isRowWritten = true;
    }

    /**
     * The string is emitted as a quoted, escaped JSON value. This method does not close or track
     * arrays, so it produces an object member only when no columns, rows or nodes array is open.
     */
    public  void printTelbetixRawData(OutputStream out, String xml) throws Exception {
        out.write(utf8Encode(",\"data\":"));
        out.write(mapper.writeValueAsBytes(xml));
    }

    /**
     * Buffered until finalization; printButtons only adds to this list and writes nothing.
     */
    protected final List<TelbetixDataNode> buttons = new ArrayList<>();
    public  void printButtons(List<TelbetixDataNode> buttons) {
        this.buttons.addAll(buttons);
    }

    /**
     * Keeps sch for _printScheda and merges its actions, buttons, variables and messages into the
     * shared buffers. Calling this again replaces sch, but the lists keep growing.
     */
    public  void printTelbetixSch(TelbetixSch sch) {
        this.sch = sch;
        if(sch.getActions() != null) {
            this.actions.addAll(sch.getActions());
        }
        if(sch.getButtons() != null) {
            this.buttons.addAll(sch.getButtons());
        }
        if(sch.getVariables() != null) {
            this.variables.addAll(sch.getVariables());
        }
        if(sch.getMessages() != null) {
            this.messages.addAll(sch.getMessages());
        }
    }

    public  void printTelbetixLayout(TelbetixLayout lay) {
        this.layout = lay;
    }

    protected final List<TelbetixAction> actions = new ArrayList<>();
    public  void printAction(TelbetixAction... actions) {
        // List.of throws a NullPointerException if any argument is null; printMessage and
        // printVariable behave the same way.
        this.actions.addAll(List.of(actions));
    }

    public  void printSetup(TelbetixSetup setup) {
        this.setup = setup;
    }

    protected final List<TelbetixMessage> messages = new ArrayList<>();
    public  void printMessage(TelbetixMessage... messages) {
        this.messages.addAll(List.of(messages));
    }

    protected final List<TelbetixVariable> variables = new ArrayList<>();
    public  void printVariable(TelbetixVariable... variable) {
        this.variables.addAll(List.of(variable));
    }

    public  void printRedirectFun(String redirectFun) { this.redirectFun = redirectFun; }

    public  void printCover(TelbetixCover cover) {
        this.cover = cover;
    }

    /**
     * Returns the live buffer, so changes made by the caller show up in the finalized output.
     */
    public List<TelbetixMessage> getMessages() {
        return messages;
    }

    /**
     * Each _print helper below writes a leading comma and its value, and writes nothing when the
     * buffer is empty or the field is null.
     */
    protected  void _printMessages(OutputStream out) throws Exception {
        if (!messages.isEmpty()) {
            out.write(utf8Encode(",\"messages\":"));
            out.write(mapper.writeValueAsBytes(messages));
        }
    }

    protected  void _printActions(OutputStream out) throws Exception {
        if (!actions.isEmpty()) {
            out.write(utf8Encode(",\"actions\":"));
            out.write(mapper.writeValueAsBytes(actions));
        }
    }

    protected  void _printSetup(OutputStream out) throws Exception {
        if (setup != null) {
            out.write(utf8Encode(",\"setup\":"));
            out.write(mapper.writeValueAsBytes(setup));
        }
    }

    protected  void _printLayout(OutputStream out) throws Exception {
        if (layout != null) {
            out.write(utf8Encode(",\"layout\":"));
            out.write(mapper.writeValueAsBytes(layout));
        }
    }

    protected  void _printScheda(OutputStream out) throws Exception {
        if(sch != null) {
            if(sch.getInfo() != null) {
                out.write(utf8Encode(",\"info\":\""));
                out.write(escapeSpecialCharacters(sch.getInfo()));
                out.write(utf8Encode("\""));
            }
            if(sch.getId() != null) {
                out.write(utf8Encode(",\"id\":\""));
                out.write(escapeSpecialCharacters(sch.getId()));
                out.write(utf8Encode("\""));
            }
            if(sch.getTitle() != null) {
                out.write(utf8Encode(",\"title\":\""));
                out.write(escapeSpecialCharacters(sch.getTitle()));
                out.write(utf8Encode("\""));
            }
            if(sch.getLayout() != null) {
                out.write(utf8Encode(",\"layout\":\""));
                out.write(escapeSpecialCharacters(sch.getLayout()));
                out.write(utf8Encode("\""));
            }
            if(sch.getLaySetup() != null) {
                out.write(utf8Encode(",\"laySetup\":"));
                out.write(mapper.writeValueAsBytes(sch.getLaySetup()));
            }
            if(sch.getDynamisms() != null) {
                out.write(utf8Encode(",\"dynamisms\":"));
                out.write(mapper.writeValueAsBytes(sch.getDynamisms()));
            }
            // dSep is always written, as an empty string when it is null.
            out.write(utf8Encode(",\"dSep\":\""));
            if (sch.getdSep() != null) {
                out.write(escapeSpecialCharacters(sch.getdSep()));
            }
            out.write(utf8Encode("\""));
            out.write(utf8Encode(",\"sections\":"));
            // sections and styles are always written; a null value serializes as JSON null.
            out.write(mapper.writeValueAsBytes(sch.getSections()));
            out.write(utf8Encode(",\"styles\":"));
            out.write(mapper.writeValueAsBytes(sch.getStyles()));
            out.flush();
        }
    }

    protected void _printButtons(OutputStream out) throws Exception {
        if (!buttons.isEmpty()) {
            out.write(utf8Encode(",\"buttons\":"));
            out.write(mapper.writeValueAsBytes(buttons));
        }
    }

    protected void _printVariables(OutputStream out) throws Exception {
        if (!variables.isEmpty()) {
            out.write(utf8Encode(",\"variables\":"));
            out.write(mapper.writeValueAsBytes(variables));
        }
    }

    protected void _printRedirectFun(OutputStream out) throws Exception {
        if (redirectFun != null) {
            out.write(utf8Encode(",\"redirectFun\":"));
            out.write(mapper.writeValueAsBytes(redirectFun));
        }
    }

    protected void _printCover(OutputStream out) throws Exception {
        if (cover != null) {
            out.write(utf8Encode(",\"cover\":"));
            out.write(mapper.writeValueAsBytes(cover));
        }
    }
}
