/*
 * Streams a single JSON object describing a service's response onto an OutputStream in pieces, so
 * large tables and trees never have to be held whole in memory. Calls must come in order: the
 * initialization writes the opening brace, type and service info; then columns, then rows (for
 * tables) or nodes (for trees) are written as they arrive, with lastElementWritten and
 * firstElement deciding when to open or close an array and when to insert a comma; finalization
 * closes any open array and appends everything buffered meanwhile (messages, actions, buttons,
 * variables, setup, layout, sheet data) plus timing info and the closing brace. Legacy (V1) and
 * current (V2) model objects are accepted under either version, being converted to whichever form
 * the active version writes.
 */
package com.telbetix.kokos.sdk.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ApiVersion;
import com.telbetix.kokos.sdk.model.data.ComponentDynamism;
import com.telbetix.kokos.sdk.model.data.DebugInfo;
import com.telbetix.kokos.sdk.model.data.TelbetixAction;
import com.telbetix.kokos.sdk.model.data.TelbetixColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructureType;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixRow;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import com.telbetix.kokos.sdk.model.data.TelbetixTreeNode;
import com.telbetix.kokos.sdk.model.data.TelbetixUIPopup;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixColumnConverter;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixRowConverter;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixTreeNodeConverter;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 *  Supporta le due versioni di Telbetix data structures, V1 e V2, convertendo internamente
 *  le strutture legacy in quelle nuove e viceversa.
 */
public class TelbetixDataStructurePrinter {

    /**
     * Selects the output shape; not final because initialization switches it to V2 when the
     * component code is "FOR".
     */
    private ApiVersion version;
    /**
     * Set only by the initialization and read by the finalization to compute execution time, so
     * finalization needs initialization to have run first.
     */
    private Instant initialTimestamp;

    /**
     * These lists only buffer what callers pass in; nothing in them reaches the stream until the
     * finalization.
     */
    private final List<TelbetixMessage> messages = new ArrayList<>();
    /**
     * Every column printed through either column method is added to both columns and dataColumns
     * (in legacy and converted form), because row and node converters need the column list of the
     * opposite model.
     */
    private final List<TelbetixColumn> columns = new ArrayList<>();
    private final List<TelbetixDataColumn> dataColumns = new ArrayList<>();
    private final List<TelbetixAction> actions = new ArrayList<>();
    private final List<TelbetixVariable> variables = new ArrayList<>();
    private final List<ComponentDynamism> dynamisms = new ArrayList<>();
    private TelbetixSch sch;
    private TelbetixLayout layout;
    private TelbetixSetup setup;
    /**
     * Buttons collected from printButtons, printUIPopup and printTelbetixSch; written as "uiPopup"
     * under V1 or "buttons" under V2 at finalization.
     */
    private final List<TelbetixDataNode> buttons = new ArrayList<>();
    /**
     * True when the next element written into the currently open array is its first, so no comma
     * must precede it.
     */
    private boolean firstElement = true;
    private enum DATA_TYPE {COLUMN, ROW, NODE}
    /**
     * Which kind of streamed array is currently open; null means no columns, rows or nodes have
     * been written yet, so no array needs closing.
     */
    private DATA_TYPE lastElementWritten;
    /**
     * Guard flags making repeated initialization or finalization calls write nothing the second
     * time.
     */
    private boolean isInitializationWritten = false;
    private boolean isFinalizationWritten = false;
    /**
     * Used by the finalization to emit empty "columns", "rows" or "children" arrays when nothing
     * of that kind was streamed.
     */
    private boolean isColumnWritten = false;
    private boolean isRowWritten = false;
    private int rowCounter = 0;
    private boolean isNodeWritten = false;

    private final ObjectMapper mapper;

    public TelbetixDataStructurePrinter() {
        this(ApiVersion.V1);
    }

    public TelbetixDataStructurePrinter(ApiVersion version) {
        this.version = version;
        this.mapper = new ObjectMapper();
        // Null properties are left out of every object serialized through this mapper, so optional
        // model fields vanish from the JSON rather than appearing as null.
        this.mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    private static byte[] utf8Encode(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the input escaped for use inside a JSON string literal, as UTF-8 bytes, without
     * surrounding quotes, so callers write the quotes themselves; returns null for null input,
     * which is why callers check for null before writing.
     */
    public static byte[] escapeSpecialCharacters(String input) {
        if (input == null) return null;
        StringBuilder escapedJson = new StringBuilder();
        for (char c : input.toCharArray()) {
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
                    // Verifica se il carattere è un carattere di controllo
                    if (c >= '\u0020' && (c < '\u007F' || c > '\u009F')) {
                        // Aggiungi il carattere direttamente se è visibile
                        escapedJson.append(c);
                    } else {
                        // Converte il carattere di controllo in formato Unicode
                        String unicode = String.format("\\u%04x", (int) c);
                        escapedJson.append(unicode);
                    }
                    break;
            }
        }
        return utf8Encode(escapedJson.toString());
    }

    /**
     * Writes the opening brace, the "type" key chosen from the component code and a "serviceInfo"
     * object, leaving the object open for later calls, and stamps initialTimestamp for the
     * finalization's timing.
     */
    public void printTelbetixDataStructureInitialization(OutputStream out, Fun fun) throws Exception {
        // Component "*" produces no envelope at all, matching the same early return in the
        // finalization.
        if (fun.getComponent().equals("*")) return;
        // Runs on every call, before the one-time guard, so a "FOR" component writes in V2 form
        // even if the printer was built for V1.
        if (fun.getComponent().equals("FOR")) version = ApiVersion.V2;
        if (!isInitializationWritten){
            initialTimestamp = Instant.now();
            var type = TelbetixDataStructureType.getFromCode(fun.getComponent());
            out.write(utf8Encode("{"));
            switch (type) {
                case EXD -> {
                    out.write(utf8Encode("\"type\": \""));
                    // Under V1 the EXD type is reported with the RAW description, while EXB and
                    // TRE use the literal legacy names below.
                    out.write(utf8Encode(version.equals(ApiVersion.V2) ? TelbetixDataStructureType.EXD.getDescription() : TelbetixDataStructureType.RAW.getDescription()));
                    out.write(utf8Encode("\""));
                }
                case EXB -> {
                    out.write(utf8Encode("\"type\": \""));
                    out.write(utf8Encode(version.equals(ApiVersion.V2) ? TelbetixDataStructureType.EXB.getDescription() : "TelbetixTable"));
                    out.write(utf8Encode("\""));
                }
                case TRE -> {
                    out.write(utf8Encode("\"type\": \""));
                    out.write(utf8Encode(version.equals(ApiVersion.V2) ? TelbetixDataStructureType.TRE.getDescription() : "TelbetixTreeNode"));
                    out.write(utf8Encode("\""));
                }
                case FBK -> {
                    out.write(utf8Encode("\"type\": \""));
                    out.write(utf8Encode(TelbetixDataStructureType.FBK.getDescription()));
                    out.write(utf8Encode("\""));
                }
                case RAW -> {
                    out.write(utf8Encode("\"type\": \""));
                    out.write(utf8Encode(TelbetixDataStructureType.RAW.getDescription()));
                    out.write(utf8Encode("\""));
                }
                default -> {
                }
            }

            out.write(utf8Encode(",\"serviceInfo\": {"));
            out.write(utf8Encode("\"fun\":"));
            // The fun text goes through the mapper so it is written as a quoted, escaped JSON
            // string, whereas serviceName below is concatenated between quotes as is.
            out.write(mapper.writeValueAsBytes(fun.toString()));
            out.write(utf8Encode(",\"serviceName\":\"" + fun.getService() + "\""));
            out.write(utf8Encode("}"));

            out.flush();
            isInitializationWritten = true;
        }
    }

    /**
     * Closes the JSON object opened by the initialization: depending on the component type it
     * closes the open streamed array, supplies empty arrays for missing sections, flushes the
     * buffered lists and appends "debugInfo" before the final brace.
     */
    public void printTelbetixDataStructureFinalization(OutputStream out, Fun fun) throws Exception {
        if (fun.getComponent().equals("*")) return;
        if (!isFinalizationWritten) {
            var type = TelbetixDataStructureType.getFromCode(fun.getComponent());
            switch (type) {
                // These types stream no column, row or node arrays, so nothing needs closing and
                // the sheet fields are written before the buffered lists.
                case EXD, FBK, RAW -> {
                    _printScheda(out);
                    _printButtons(out);
                    _printActions(out);
                    _printSetup(out);
                    _printLayout(out);
                    _printMessages(out);
                    _printVariables(out);
                }
                case EXB -> {
                    // Closes whichever array (columns or rows) the last streamed element left
                    // open; with nothing streamed there is no open array.
                    if (lastElementWritten != null) out.write(utf8Encode("]"));
                    // Keeps both keys present for consumers: with no columns and no rows streamed
                    // the output gains ,"columns":[] and ,"rows":[].
                    if (!isColumnWritten) out.write(utf8Encode(",\"columns\":[]"));
                    if (!isRowWritten) out.write(utf8Encode(",\"rows\":[]"));
                    _printButtons(out);
                    _printActions(out);
                    _printSetup(out);
                    _printLayout(out);
                    _printMessages(out);
                    _printVariables(out);
                }
                case TRE -> {
                    if (lastElementWritten != null) out.write(utf8Encode("]"));
                    if (!isNodeWritten) out.write(utf8Encode(",\"children\":[]"));
                    _printButtons(out);
                    _printActions(out);
                    _printSetup(out);
                    _printLayout(out);
                    _printMessages(out);
                    _printVariables(out);
                }
                default -> {
                }
            }
            // Timestamps are written as ISO-8601 text via Instant.toString and the runtime
            // metadata comes from the shared configuration singleton.
            Instant finalTimestamp = Instant.now();
            DebugInfo debugInfo = new DebugInfo();
            debugInfo.setInitialTimestamp(initialTimestamp.toString());
            debugInfo.setFinalTimestamp(finalTimestamp.toString());
            // For example, if 1.25 seconds pass between initialization and this line,
            // executionTime_ms is 1250, truncated to whole milliseconds.
            debugInfo.setExecutionTime_ms(initialTimestamp.until(finalTimestamp, ChronoUnit.MILLIS));
            debugInfo.setRuntime(MicroExecutorBaseConfiguration.getInstance().getMicroExecutorMetadata());
            out.write(utf8Encode(",\"debugInfo\": "));
            out.write(mapper.writeValueAsBytes(debugInfo));

            out.write(utf8Encode("}"));
            out.flush();
            isFinalizationWritten = true;
        }
    }

    @Deprecated
    /* da usare su TRE */
    public void printTelbetixTreeNode(OutputStream out, TelbetixTreeNode node, boolean hasChildren) throws Exception {
        if (version.equals(ApiVersion.V2)) {
            printTelbetixDataNode(out, LegacyTelbetixTreeNodeConverter.convert(node, columns), hasChildren);
        } else {
            // Nodes may follow columns, so an open columns array is closed first.
            if (lastElementWritten != null && lastElementWritten.compareTo(DATA_TYPE.COLUMN) == 0) out.write(utf8Encode("]"));
            // The top-level "children" array is opened only when the previous element was not a
            // node; nested nodes reuse the open array.
            if (lastElementWritten == null || lastElementWritten.compareTo(DATA_TYPE.NODE) != 0) {
                out.write(utf8Encode(",\"children\": ["));
                firstElement = true;
            }
            if (!hasChildren) {
                if (!firstElement) {
                    out.write(utf8Encode(","));
                }
                out.write(mapper.writeValueAsBytes(node));
                firstElement = false;
            } else {
                if (!firstElement) out.write(utf8Encode(","));
                out.write(utf8Encode("{"));
                out.write(utf8Encode("\"content\": "));
                // Missing content or row is written as an empty object so the hand-built JSON
                // stays well formed.
                out.write(node.getContent() != null ? mapper.writeValueAsBytes(node.getContent()) : utf8Encode("{}"));
                out.write(utf8Encode(","));
                out.write(utf8Encode("\"row\": "));
                out.write(node.getRow() != null ? mapper.writeValueAsBytes(node.getRow()) : utf8Encode("{}"));
                out.write(utf8Encode(","));
                out.write(utf8Encode("\"children\": ["));
                firstElement = true;
            }
            out.flush();
            lastElementWritten = DATA_TYPE.NODE;
            isNodeWritten = true;
        }
    }

    /* da usare su TRE */
    public void printTelbetixDataNode(OutputStream out, TelbetixDataNode node, boolean hasChildren) throws Exception {
        if (version.equals(ApiVersion.V1)) {
            printTelbetixTreeNode(out, LegacyTelbetixTreeNodeConverter.convertBack(node, dataColumns), hasChildren);
        } else {
            // Same layout rules as printTelbetixTreeNode: close columns, open "children" once, then
            // separate siblings with commas.
            if (lastElementWritten != null && lastElementWritten.compareTo(DATA_TYPE.COLUMN) == 0) out.write(utf8Encode("]"));
            if (lastElementWritten == null || lastElementWritten.compareTo(DATA_TYPE.NODE) != 0) {
                out.write(utf8Encode(",\"children\": ["));
                firstElement = true;
            }
            if (!hasChildren) {
                if (!firstElement) out.write(utf8Encode(","));
                out.write(mapper.writeValueAsBytes(node));
                firstElement = false;
            } else {
                if (!firstElement) out.write(utf8Encode(","));
                out.write(utf8Encode("{"));
                out.write(utf8Encode("\"value\": \""));
                // "value" is always written, as an empty string when null, so the object never
                // starts with a comma.
                if (node.getValue() != null) out.write(escapeSpecialCharacters(node.getValue()));
                out.write(utf8Encode("\","));
                if (node.getObj() != null) {
                    out.write(utf8Encode("\"obj\": "));
                    out.write(mapper.writeValueAsBytes(node.getObj()));
                    out.write(utf8Encode(","));
                }
                if (node.getCells() != null) {
                    out.write(utf8Encode("\"cells\": "));
                    out.write(mapper.writeValueAsBytes(node.getCells()));
                    out.write(utf8Encode(","));
                }
                if (node.getIcon() != null) {
                    out.write(utf8Encode("\"icon\": \""));
                    out.write(escapeSpecialCharacters(node.getIcon()));
                    out.write(utf8Encode("\","));
                }
                if (node.getFun() != null) {
                    out.write(utf8Encode("\"fun\": \""));
                    out.write(escapeSpecialCharacters(node.getFun()));
                    out.write(utf8Encode("\","));
                }
                if (node.isDisabled() != null) {
                    out.write(utf8Encode("\"disabled\": "));
                    out.write(utf8Encode(node.isDisabled() ? "true" : "false"));
                    out.write(utf8Encode(","));
                }
                if (node.getShape() != null) {
                    out.write(utf8Encode("\"shape\": \""));
                    out.write(utf8Encode(node.getShape()));
                    out.write(utf8Encode("\","));
                }
                if (node.isForcedLeaf() != null) {
                    out.write(utf8Encode("\"forcedLeaf\": "));
                    out.write(utf8Encode(node.isForcedLeaf() ? "true" : "false"));
                    out.write(utf8Encode(","));
                }
                if (node.getData() != null) {
                    out.write(utf8Encode("\"data\": "));
                    out.write(mapper.writeValueAsBytes(node.getData()));
                    out.write(utf8Encode(","));
                }
                // A blank name is left out just like a null one.
                if (node.getName() != null && !node.getName().isBlank()) {
                    out.write(utf8Encode("\"name\": \""));
                    out.write(escapeSpecialCharacters(node.getName()));
                    out.write(utf8Encode("\","));
                }
                if (node.getOptions() != null) {
                    out.write(utf8Encode("\"options\": "));
                    out.write(mapper.writeValueAsBytes(node.getOptions()));
                    out.write(utf8Encode(","));
                }
                if (node.getStyleName() != null) {
                    out.write(utf8Encode("\"styleName\": "));
                    out.write(mapper.writeValueAsBytes(node.getStyleName()));
                    out.write(utf8Encode(","));
                }
                // Each optional field above ends with its own comma, so "children" must come last
                // to avoid a trailing comma.
                out.write(utf8Encode("\"children\": ["));
                firstElement = true;
            }
            out.flush();
            lastElementWritten = DATA_TYPE.NODE;
            isNodeWritten = true;
        }
    }

    @Deprecated
    /* da usare su TRE */
    public void printClosingOfTelbetixTreeNodeChildren(OutputStream out) throws Exception {
        // Closes the children array and the parent object opened by a hasChildren call;
        // firstElement becomes false so the parent's next sibling is preceded by a comma.
        out.write(utf8Encode("]}"));
        out.flush();
        firstElement = false;
    }

    /* da usare su TRE */
    public void printTelbetixDataNodeClosure(OutputStream out) throws Exception {
        // Counterpart of the hasChildren branch of printTelbetixDataNode; one call is needed for each
        // parent node that was opened.
        out.write(utf8Encode("]}"));
        out.flush();
        firstElement = false;
    }

    @Deprecated
    /* da usare su EXB */
    public void printTelbetixColumns(OutputStream out, List<TelbetixColumn> columns) throws Exception {
        if (columns.isEmpty()) {
            out.write(utf8Encode(",\"columns\": ["));
            lastElementWritten = DATA_TYPE.COLUMN;
            isColumnWritten = true;
        } else {
            for (var col: columns) {
                printTelbetixColumn(out, col);
            }
        }
    }

    /* da usare su EXB */
    public void printTelbetixDataColumns(OutputStream out, List<TelbetixDataColumn> columns) throws Exception {
        if (columns.isEmpty()) {
            out.write(utf8Encode(",\"columns\": ["));
            lastElementWritten = DATA_TYPE.COLUMN;
            isColumnWritten = true;
        } else {
            for (var col: columns) {
                printTelbetixDataColumn(out, col);
            }
        }
    }

    @Deprecated
    /* da usare su EXB */
    public void printTelbetixColumn(OutputStream out, TelbetixColumn col) throws Exception {
        if (version.equals(ApiVersion.V2)) {
            printTelbetixDataColumn(out, LegacyTelbetixColumnConverter.convert(col));
        } else {
            if (lastElementWritten == null) {
                out.write(utf8Encode(",\"columns\": ["));
                firstElement = true;
            }
            if (!firstElement) out.write(utf8Encode(","));
            out.write(mapper.writeValueAsBytes(col));
            out.flush();
            firstElement = false;
            lastElementWritten = DATA_TYPE.COLUMN;
            isColumnWritten = true;
        }
        // Recorded after either branch so later legacy rows and nodes can be converted against the
        // full column list.
        columns.add(col);
    }

    /* da usare su EXB */
    public void printTelbetixDataColumn(OutputStream out, TelbetixDataColumn col) throws Exception {
        if (version.equals(ApiVersion.V1)) {
            printTelbetixColumn(out, LegacyTelbetixColumnConverter.convertBack(col));
        } else {
            // Columns must precede rows and nodes, because once another array has been opened the
            // columns array is already closed.
            if (lastElementWritten == DATA_TYPE.NODE) throw new Exception("Printing columns after TelbetixDataNode is not allowed");
            if (lastElementWritten == DATA_TYPE.ROW) throw new Exception("Printing columns after TelbetixDataRow is not allowed");

            if (lastElementWritten == null) {
                out.write(utf8Encode(",\"columns\": ["));
                firstElement = true;
            }
            if (!firstElement) out.write(utf8Encode(","));
            out.write(mapper.writeValueAsBytes(col));
            out.flush();
            firstElement = false;
            lastElementWritten = DATA_TYPE.COLUMN;
            isColumnWritten = true;
        }
        dataColumns.add(col);
    }

    @Deprecated
    /* da usare su EXB */
    public void printTelbetixRow(OutputStream out, TelbetixRow row) throws Exception {
        if (version.equals(ApiVersion.V2)) {
            printTelbetixDataRow(out, LegacyTelbetixRowConverter.convert(row, columns));
        } else {
            // The first row closes whatever array was open before it, if any.
            if (lastElementWritten == null || lastElementWritten.compareTo(DATA_TYPE.ROW) != 0) {
                if (lastElementWritten != null) out.write(utf8Encode("]"));
                // For example, after two columns the first row writes ] then ,"rows": [ and the
                // row; later rows only add a comma and the row.
                out.write(utf8Encode(",\"rows\": ["));
                firstElement = true;
            }
            if (!firstElement) out.write(utf8Encode(","));
            out.write(mapper.writeValueAsBytes(row));
            out.flush();
            firstElement = false;
            lastElementWritten = DATA_TYPE.ROW;
            isRowWritten = true;
        }
    }

    /* da usare su EXB */
    public void printTelbetixDataRow(OutputStream out, TelbetixDataRow row) throws Exception {
        if (version.equals(ApiVersion.V1)) {
            printTelbetixRow(out, LegacyTelbetixRowConverter.convertBack(row, dataColumns));
        } else {
            if (lastElementWritten == null || lastElementWritten.compareTo(DATA_TYPE.ROW) != 0) {
                if (lastElementWritten != null) out.write(utf8Encode("]"));
                out.write(utf8Encode(",\"rows\": ["));
                firstElement = true;
            }
            if (!firstElement) out.write(utf8Encode(","));
            out.write(mapper.writeValueAsBytes(row));
            out.flush();
            firstElement = false;
            lastElementWritten = DATA_TYPE.ROW;
            isRowWritten = true;
            rowCounter++;
        }
    }

    /**
     * Per il tipo di dato grezzo
     */
    public void printTelbetixRawData(OutputStream out, String xml) throws Exception {
        out.write(utf8Encode(",\"data\":"));
        out.write(mapper.writeValueAsBytes(xml));
    }

    /**
     * Per il tipo di dato grezzo
     */
    public void printTelbetixRawDataContent(OutputStream out, String content) throws Exception {
        // Wraps the content in an XML envelope inside a CDATA section before it is serialized as
        // the "data" string.
        content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Base><Contenuto><![CDATA[" + content + "]]></Contenuto></Base>";
        out.write(utf8Encode(",\"data\":"));
        out.write(mapper.writeValueAsBytes(content));
    }

    @Deprecated
    /* da usare su TRE */
    public void printUIPopup(TelbetixUIPopup uiPopup) throws Exception {
        for(var e : uiPopup.getTelbetixTreeNode().getChildren()) {
            buttons.add(LegacyTelbetixTreeNodeConverter.convert(e, List.of()));
        }
    }

    /* da usare su EXD and FBK */
    public void printButtons(List<TelbetixDataNode> buttons) { this.buttons.addAll(buttons); }
    /**
     * Keeps the sheet for the finalization, replacing any earlier one, while its actions, buttons,
     * variables and messages are appended to the shared lists; null lists in the sheet are
     * skipped.
     */
    public void printTelbetixSch(TelbetixSch sch) {
        this.sch = sch;
        if (sch.getActions() != null) this.actions.addAll(sch.getActions());
        if (sch.getButtons() != null) this.buttons.addAll(sch.getButtons());
        if (sch.getVariables() != null) this.variables.addAll(sch.getVariables());
        if (sch.getMessages() != null) this.messages.addAll(sch.getMessages());
        if (sch.getDynamisms() != null) this.dynamisms.addAll(sch.getDynamisms());
    }
    /**
     * A later call replaces the stored layout; only the last one set is written.
     */
    public void printTelbetixLayout(TelbetixLayout lay) {
        this.layout = lay;
    }
    /**
     * Unlike setup and layout, actions, messages and variables accumulate across calls.
     */
    public void printAction(TelbetixAction ... actions) { this.actions.addAll(List.of(actions)); }
    public void printSetup(TelbetixSetup setup) { this.setup = setup; }
    public void printMessage(TelbetixMessage ... messages) { this.messages.addAll(List.of(messages)); }
    public void printVariable(TelbetixVariable ... variable) { this.variables.addAll(List.of(variable)); }

    /**
     * These return the internal lists themselves, so changes made by the caller show up in the
     * output.
     */
    public List<TelbetixColumn> getColumns() { return columns; }
    public List<TelbetixMessage> getMessages() { return messages; }
    public ApiVersion getVersion() { return version; }

    /**
     * Each helper below writes a leading comma and its key only when it has something to write, so
     * an empty list or missing object adds nothing to the JSON.
     */
    private void _printMessages(OutputStream out) throws Exception {
        if (!messages.isEmpty()) {
            out.write(utf8Encode(",\"messages\":"));
            out.write(mapper.writeValueAsBytes(messages));
        }
    }
    private void _printActions(OutputStream out) throws Exception {
        if (!actions.isEmpty()) {
            out.write(utf8Encode(",\"actions\":"));
            out.write(mapper.writeValueAsBytes(actions));
        }
    }
    private void _printSetup(OutputStream out) throws Exception {
        if (setup != null) {
            out.write(utf8Encode(",\"setup\":"));
            out.write(mapper.writeValueAsBytes(setup));
        }
    }
    private void _printLayout(OutputStream out) throws Exception {
        if (layout != null) {
            out.write(utf8Encode(",\"layout\":"));
            out.write(mapper.writeValueAsBytes(layout));
        }
    }
    /**
     * Writes the sheet's own fields; the text fields are escaped by hand and quoted, while the
     * structured ones are serialized by the mapper.
     */
    private void _printScheda(OutputStream out) throws Exception {
        if (sch == null) return;
        if (sch.getInfo() != null) {
            out.write(utf8Encode(",\"info\":\""));
            out.write(escapeSpecialCharacters(sch.getInfo()));
            out.write(utf8Encode("\""));
        }
        if (sch.getId() != null) {
            out.write(utf8Encode(",\"id\":\""));
            out.write(escapeSpecialCharacters(sch.getId()));
            out.write(utf8Encode("\""));
        }
        if (sch.getTitle() != null) {
            out.write(utf8Encode(",\"title\":\""));
            out.write(escapeSpecialCharacters(sch.getTitle()));
            out.write(utf8Encode("\""));
        }
        if (sch.getLayout() != null) {
            out.write(utf8Encode(",\"layout\":\""));
            out.write(escapeSpecialCharacters(sch.getLayout()));
            out.write(utf8Encode("\""));
        }
        if (sch.getLaySetup() != null) {
            out.write(utf8Encode(",\"laySetup\":"));
            out.write(mapper.writeValueAsBytes(sch.getLaySetup()));
        }
        if (sch.getDynamisms() != null) {
            out.write(utf8Encode(",\"dynamisms\":"));
            out.write(mapper.writeValueAsBytes(sch.getDynamisms()));
        }
        // "dSep" is always present, as an empty string when the sheet has none.
        out.write(utf8Encode(",\"dSep\":\""));
        if (sch.getdSep() != null) out.write(escapeSpecialCharacters(sch.getdSep()));
        out.write(utf8Encode("\""));
        out.write(utf8Encode(",\"sections\":"));
        // Sections and styles are written unconditionally; because of the mapper's null-exclusion
        // setting, a null value still serializes as the literal null.
        out.write(mapper.writeValueAsBytes(sch.getSections()));
        out.write(utf8Encode(",\"styles\":"));
        out.write(mapper.writeValueAsBytes(sch.getStyles()));
        out.flush();
    }
    /**
     * Buttons are buffered as V2 nodes, so the V1 shape has to be rebuilt at this point.
     */
    private void _printButtons(OutputStream out) throws Exception {
        if (!buttons.isEmpty()) {
            if (version.equals(ApiVersion.V1)) {
                // Under V1 the buttons become children of a single tree node wrapped in a popup
                // object, converted back with an empty column list.
                var builder = TelbetixTreeNodeBuilder.builder();
                buttons.forEach(e -> builder.child(LegacyTelbetixTreeNodeConverter.convertBack(e, List.of())));
                out.write(utf8Encode(",\"uiPopup\":"));
                out.write(mapper.writeValueAsBytes(
                        TelbetixUIPopupBuilder
                                .builder()
                                .treeNode(builder.build())
                                .build()));
            } else { // ApiVersion.V2
                out.write(utf8Encode(",\"buttons\":"));
                out.write(mapper.writeValueAsBytes(buttons));
            }
        }
    }
    /**
     * Variables gathered from printVariable and printTelbetixSch are written together as one
     * array.
     */
    private void _printVariables(OutputStream out) throws Exception {
        if (!variables.isEmpty()) {
            out.write(utf8Encode(",\"variables\":"));
            out.write(mapper.writeValueAsBytes(variables));
        }
    }
}
