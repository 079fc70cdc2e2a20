/*
 * Streams one JSON object to an OutputStream in pieces. Initialization opens the object with its
 * type and serviceInfo, then columns, rows or tree nodes are written one at a time as they arrive.
 * Sch, buttons, actions, messages, variables, setup, layout, cover, cursor, meta and redirectFun
 * are buffered in fields and written only at finalization. Finalization closes any array still
 * open, writes those buffered parts, adds debugInfo and the closing brace. The fields
 * lastElementWritten and firstElement are shared by every element writer to track which array is
 * open and whether a comma is needed. Calls must go initialization, elements, then finalization,
 * and a component of "*" makes both initialization and finalization write nothing.
 */
package com.telbetix.kokos.sdk.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.DebugInfo;
import com.telbetix.kokos.sdk.model.data.TelbetixAction;
import com.telbetix.kokos.sdk.model.data.TelbetixCover;
import com.telbetix.kokos.sdk.model.data.TelbetixCursor;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructureMeta;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructureType;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;
import com.telbetix.kokos.sdk.model.lang.Language;
import com.telbetix.kokos.sdk.util.exception.LocalizableException;
import com.telbetix.kokos.sdk.util.lang.UtilMessage;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

public class TelbetixDataStructurePrinter {

    /**
     * Both come from the ExecutionContext; with a null context they keep their Java defaults (null
     * and false). The language is handed to every LocalizableException raised for a bad element
     * order.
     */
    protected Language language;
    protected boolean debug;

    /**
     * Written at finalization when no element of that kind was printed, so the expected array
     * still appears, empty. The leading comma is needed because the object already holds "type"
     * and "serviceInfo".
     */
    protected String EMPTY_ROW_FIELD = ",\"rows\":[]";
    protected String EMPTY_COLUMN_FIELD = ",\"columns\":[]";
    protected String EMPTY_NODE_FIELD = ",\"children\":[]";

    /**
     * Set by the first initialization and read by finalization to compute the execution time, so
     * initialization must run first.
     */
    protected Instant initialTimestamp;

    /**
     * Filled by the print* methods and by printTelbetixSch, and written only at finalization;
     * lists accumulate across calls.
     */
    protected final List<TelbetixMessage> messages = new ArrayList<>();
    protected final List<TelbetixAction> actions = new ArrayList<>();
    protected final List<TelbetixVariable> variables = new ArrayList<>();
    protected String redirectFun;
    protected TelbetixSch sch;
    protected TelbetixLayout layout;
    protected TelbetixSetup setup;
    protected final List<TelbetixDataNode> buttons = new ArrayList<>();
    protected TelbetixCover cover;
    protected TelbetixDataStructureMeta meta;
    protected TelbetixCursor cursor;
    /**
     * True while the currently open array has no element yet, so the next element is written
     * without a leading comma; reset each time an array is opened.
     */
    protected boolean firstElement = true;
    /**
     * Kind of the last element streamed; null means no element array has been opened yet. It
     * decides when "]" must close an array and which orders are rejected: columns after nodes or
     * rows, and nodes after rows.
     */
    protected DATA_TYPE lastElementWritten;
    /**
     * Guards that make repeated initialization or finalization calls write nothing more.
     */
    protected boolean isInitializationWritten = false;
    protected boolean isFinalizationWritten = false;
    /**
     * Set once any column, row or node has been written (an empty columns call counts), so
     * finalization knows whether to add an empty array field.
     */
    protected boolean isColumnWritten = false;
    protected boolean isRowWritten = false;
    protected boolean isNodeWritten = false;
    /**
     * Configured with NON_NULL, so null properties of serialized objects are left out of the
     * output.
     */
    protected final ObjectMapper mapper;

    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    /**
     * Filled at finalization with timestamps, execution time and runtime metadata, then
     * serialized; the getter exposes it for callers afterwards.
     */
    protected DebugInfo debugInfo = new DebugInfo();

    /**
     * Only compared for equality, through == and compareTo(...) == 0, so declaration order does
     * not affect behavior.
     */
    public enum DATA_TYPE {
        COLUMN, ROW, NODE
    }

    public TelbetixDataStructurePrinter() {
        // Delegates with a fresh ExecutionContext, so language and debug come from that object's
        // own defaults.
        this(new ExecutionContext());
    }

    public TelbetixDataStructurePrinter(ExecutionContext context) {

        if (context != null) {
            this.language = context.getLanguage();
            this.debug = context.getDebug();
        }

        mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * All literal fragments pass through here so the stream is written as UTF-8.
     */
    public static byte[] utf8Encode(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Escapes special characters for use inside a JSON string.
     *
     * @param input The string to be escaped.
     * @return The UTF-8 bytes of the escaped string, or null if input is null.
     */
    public static byte[] escapeSpecialCharacters(String input) {
        if (input == null) {
            return null; // Handle null input
        }

        // Example: the input a"b followed by a newline becomes the characters a\"b\n, returned as
        // UTF-8 bytes without surrounding quotes; callers add the quotes.
        StringBuilder escapedJson = new StringBuilder();
        for (char c : input.toCharArray()) {
            switch (c) {
                case '"':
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
                    if (c >= 0x20 && (c < 0x7F || c > 0x9F)) {
                        // Append the character as-is if it's printable and not a control character.
                        escapedJson.append(c);
                    } else {
                        // Escape other control characters as a four-digit Unicode escape sequence.
                        String unicode = String.format("\\u%04x", (int) c);
                        escapedJson.append(unicode);
                    }
                    break;
            }
        }
        return utf8Encode(escapedJson.toString());
    }

    /**
     * Opens the outer object and leaves it open for the element arrays and the finalization
     * fields. Only the first call writes; later calls are ignored through isInitializationWritten.
     */
    public void printTelbetixDataStructureInitialization(OutputStream out, Fun fun) throws Exception {

        // A component of "*" produces no header here and no trailer in finalization, so the stream
        // carries no enclosing object.
        if (fun.getComponent().equals("*")) {
            return;
        }

        if (!isInitializationWritten) {

            initialTimestamp = Instant.now();

            // The component code selects the structure type, whose description becomes the "type"
            // value.
            TelbetixDataStructureType type = TelbetixDataStructureType.getFromCode(fun.getComponent());
            out.write(utf8Encode("{\"type\": \""));
            out.write(utf8Encode(type.getDescription()));
            out.write(utf8Encode("\""));

            out.write(utf8Encode(",\"serviceInfo\": {"));

            out.write(utf8Encode("\"serviceName\":\"" + fun.getService() + "\""));

            if (debug) {
                out.write(utf8Encode(",\"fun\":"));
                // Passing toString() through the mapper turns it into a properly quoted and
                // escaped JSON string.
                out.write(mapper.writeValueAsBytes(fun.toString()));
            }

            // Closes serviceInfo only; the outer object stays open.
            out.write(utf8Encode("}"));

            isInitializationWritten = true;
        }
    }

    /**
     * Writes everything that was buffered and closes the outer object. The fields written depend
     * on the type: only TRE gets an empty children field, only EXB gets empty columns and rows
     * plus cover and cursor, and only EXD, FBK and RAW get the scheda fields.
     */
    public void printTelbetixDataStructureFinalization(OutputStream out, Fun fun) throws Exception {

        if (fun.getComponent().equals("*")) {
            return;
        }

        if (!isFinalizationWritten) {

            TelbetixDataStructureType type = TelbetixDataStructureType.getFromCode(fun.getComponent());
            switch (type) {
                case TRE:
                    // A non-null lastElementWritten means an element array is still open and must
                    // be closed before further fields.
                    if (lastElementWritten != null)
                        out.write(utf8Encode("]"));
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
                    // Example: after columns A and B and row R1 the stream ends with "columns":
                    // [A,B],"rows": [R1 and this writes "]"; with nothing printed it instead adds
                    // "columns":[] and "rows":[].
                    if (lastElementWritten != null)
                        out.write(utf8Encode("]"));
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
                    _printCover(out);
                    _printCursor(out);
                break;
                case EXD:
                case FBK:
                case RAW:
                    if (lastElementWritten != null)
                        out.write(utf8Encode("]"));
                    // Scheda fields come first for these types, before the buffered buttons,
                    // actions and the rest.
                    _printScheda(out);
                    _printButtons(out);
                    _printActions(out);
                    _printSetup(out);
                    _printLayout(out);
                    _printMessages(out);
                    _printVariables(out);
                    _printRedirectFun(out);
                break;
            }

            // Meta is written after the type-specific part, just before debugInfo.
            _printMeta(out);

            Instant finalTimestamp = Instant.now();
            debugInfo.setInitialTimestamp(initialTimestamp.toString());
            debugInfo.setFinalTimestamp(finalTimestamp.toString());
            // Milliseconds between the first initialization and this call, covering all element
            // writes in between.
            debugInfo.setExecutionTime_ms(initialTimestamp.until(finalTimestamp, ChronoUnit.MILLIS));
            // Runtime metadata is read from the shared MicroExecutorBaseConfiguration instance.
            debugInfo.setRuntime(MicroExecutorBaseConfiguration.getInstance().getMicroExecutorMetadata());

            out.write(utf8Encode(",\"debugInfo\": "));
            out.write(mapper.writeValueAsBytes(debugInfo));

            out.write(utf8Encode("}"));
            // Flushes so the closed object reaches the client before the flag is set.
            out.flush();

            isFinalizationWritten = true;
        }
    }

    /**
     * Writes one tree node. A leaf is serialized whole, while a node with children is written by
     * hand and left open; each such call must be matched by printTelbetixDataNodeClosure after its
     * children. Example: parent P with child C gives "children": [{"value": "P",..."children": [
     * then {C} then ]} from the closure.
     */
    public void printTelbetixDataNode(OutputStream out, TelbetixDataNode node, boolean hasChildren) throws Exception {
        if (lastElementWritten == DATA_TYPE.ROW)
            throw new LocalizableException(language, UtilMessage.PRINTER_NODES_AFTER_ROWS);
        // Switching from columns to nodes closes the columns array first.
        if (lastElementWritten != null && lastElementWritten.compareTo(DATA_TYPE.COLUMN) == 0)
            out.write(utf8Encode("]"));
        // Opens the top-level children array only when the previous element was not a node; after
        // a node it is either a sibling array or a just-opened children array that is still open.
        if (lastElementWritten == null || lastElementWritten.compareTo(DATA_TYPE.NODE) != 0) {
            out.write(utf8Encode(",\"children\": ["));
            firstElement = true;
        }

        // For a leaf the mapper writes the whole node, honoring NON_NULL, and the comma rule
        // depends on firstElement.
        if (!hasChildren) {
            if (!firstElement)
                out.write(utf8Encode(","));
            out.write(mapper.writeValueAsBytes(node));
            firstElement = false;
        } else {
            if (!firstElement)
                out.write(utf8Encode(","));
            // Node with children: its fields are written by hand and the children array is left open
            out.write(utf8Encode("{"));

            // A String value is escaped inside the quotes, while any other value is serialized by
            // the mapper and still wrapped in quotes, so the Integer 5 gives "value": "5"; a null
            // value gives "value": "".
            out.write(utf8Encode("\"value\": \""));
            if (node.getValue() != null)
                if (node.getValue() instanceof String)
                    out.write(escapeSpecialCharacters(node.getValue().toString()));
                else
                    out.write(mapper.writeValueAsBytes(node.getValue()));
            // Every field ends with a comma, which is safe because "children" is always written
            // last.
            out.write(utf8Encode("\","));

            if (node.getObj() != null) {
                out.write(utf8Encode("\"obj\": "));
                out.write(mapper.writeValueAsBytes(node.getObj()));
                out.write(utf8Encode(","));
            }
            if (node.getDecode() != null) {
                out.write(utf8Encode("\"decode\": "));
                out.write(mapper.writeValueAsBytes(node.getDecode()));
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
                out.write(utf8Encode(node.isDisabled().toString()));
                out.write(utf8Encode(","));
            }
            if (node.getShape() != null) {
                out.write(utf8Encode("\"shape\": \""));
                out.write(utf8Encode(node.getShape()));
                out.write(utf8Encode("\","));
            }
            if (node.isForcedLeaf() != null) {
                out.write(utf8Encode("\"forcedLeaf\": "));
                out.write(utf8Encode(node.isForcedLeaf().toString()));
                out.write(utf8Encode(","));
            }

            if (node.getData() != null) {
                out.write(utf8Encode("\"data\": "));
                out.write(mapper.writeValueAsBytes(node.getData()));
                out.write(utf8Encode(","));
            }

            // Blank names are omitted as well as null ones.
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

            // The children array stays open, and firstElement is reset so the first child gets no
            // leading comma.
            out.write(utf8Encode("\"children\": ["));
            firstElement = true;
        }
        out.flush();

        // Set to NODE so the next node call does not open another top-level children array.
        lastElementWritten = DATA_TYPE.NODE;
        isNodeWritten = true;
    }

    /**
     * Closes the innermost open children array and its node object. firstElement becomes false so
     * a following sibling is preceded by a comma.
     */
    public void printTelbetixDataNodeClosure(OutputStream out) throws Exception {
        out.write(utf8Encode("]}"));
        out.flush();
        firstElement = false;
    }

    public void printTelbetixDataColumns(OutputStream out, List<TelbetixDataColumn> columns) throws Exception {
        // An empty list still opens the columns array and marks columns as written, so
        // finalization closes it into "columns": [] rather than adding the empty field. A
        // non-empty list goes through the order checks one column at a time.
        if (columns.isEmpty()) {
            out.write(utf8Encode(",\"columns\": ["));
            lastElementWritten = DATA_TYPE.COLUMN;
            isColumnWritten = true;
        } else
            for (TelbetixDataColumn col : columns) {
                printTelbetixDataColumn(out, col);
            }
    }

    /**
     * Columns must come before any row or node; violating that raises a localized exception before
     * anything is written.
     */
    public void printTelbetixDataColumn(OutputStream out, TelbetixDataColumn col) throws Exception {
        if (lastElementWritten == DATA_TYPE.NODE)
            throw new LocalizableException(language, UtilMessage.PRINTER_COLUMNS_AFTER_NODES);
        if (lastElementWritten == DATA_TYPE.ROW)
            throw new LocalizableException(language, UtilMessage.PRINTER_COLUMNS_AFTER_ROWS);
        // The columns array is opened only when nothing was written before, so later columns join
        // the same array.
        if (lastElementWritten == null) {
            out.write(utf8Encode(",\"columns\": ["));
            firstElement = true;
        }

        if (!firstElement)
            out.write(utf8Encode(","));
        out.write(mapper.writeValueAsBytes(col));
        out.flush();
        firstElement = false;

        lastElementWritten = DATA_TYPE.COLUMN;
        isColumnWritten = true;
    }

    public void printTelbetixDataRow(OutputStream out, TelbetixDataRow row) throws Exception {
        // Rows may follow an open array. Switching from columns to rows writes "]" to close the
        // columns before opening the rows array, and firstElement is reset so the first row gets
        // no leading comma.
        if (lastElementWritten == null || lastElementWritten.compareTo(DATA_TYPE.ROW) != 0) {
            // A previous array of columns or nodes is closed before the rows array opens.
            if (lastElementWritten != null)
                out.write(utf8Encode("]"));
            out.write(utf8Encode(",\"rows\": ["));
            firstElement = true;
        }
        if (!firstElement)
            out.write(utf8Encode(","));
        out.write(mapper.writeValueAsBytes(row));
        out.flush();
        firstElement = false;

        lastElementWritten = DATA_TYPE.ROW;
        isRowWritten = true;
    }

    /**
     * Writes the string as a JSON string under "data" at the current position; it neither closes
     * an open array nor changes lastElementWritten or firstElement.
     */
    public void printTelbetixRawData(OutputStream out, String xml) throws Exception {
        out.write(utf8Encode(",\"data\":"));
        out.write(mapper.writeValueAsBytes(xml));
    }

    /**
     * Buttons are appended to the same buffer that printTelbetixSch also fills, and both sources
     * are written together.
     */
    public void printButtons(List<TelbetixDataNode> buttons) {
        this.buttons.addAll(buttons);
    }

    /**
     * Replaces the stored scheda but appends its actions, buttons, variables and messages to the
     * shared buffers, so calling it twice keeps the lists from both calls. Its remaining fields
     * are written only by _printScheda.
     */
    public void printTelbetixSch(TelbetixSch sch) {
        this.sch = sch;
        if (sch.getActions() != null) {
            this.actions.addAll(sch.getActions());
        }
        if (sch.getButtons() != null) {
            this.buttons.addAll(sch.getButtons());
        }
        if (sch.getVariables() != null) {
            this.variables.addAll(sch.getVariables());
        }
        if (sch.getMessages() != null) {
            this.messages.addAll(sch.getMessages());
        }
    }

    public void printTelbetixLayout(TelbetixLayout lay) {
        this.layout = lay;
    }

    public void printAction(TelbetixAction... actions) {
        // List.of rejects null elements with a NullPointerException, so each action passed must be
        // non-null; the same holds for messages and variables.
        this.actions.addAll(List.of(actions));
    }

    public void printSetup(TelbetixSetup setup) {
        this.setup = setup;
    }

    public void printMessage(TelbetixMessage...messages) {
        this.messages.addAll(List.of(messages));
    }

    public void printVariable(TelbetixVariable... variable) {
        this.variables.addAll(List.of(variable));
    }

    /**
     * Single-value setters such as this one keep only the last value given.
     */
    public void printRedirectFun(String redirectFun) {
        this.redirectFun = redirectFun;
    }

    public void printCover(TelbetixCover cover) {
        this.cover = cover;
    }

    public void printMeta(TelbetixDataStructureMeta meta) {
        this.meta = meta;
    }

    public void printCursor(TelbetixCursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Returns the live buffer itself, so changes made by callers appear in the finalized output.
     */
    public List<TelbetixMessage> getMessages() {
        return messages;
    }

    /**
     * Each buffered-field writer emits a leading comma and its key only when there is content, so
     * unset parts leave no trace in the JSON.
     */
    protected void _printMessages(OutputStream out) throws Exception {
        if (!messages.isEmpty()) {
            out.write(utf8Encode(",\"messages\":"));
            out.write(mapper.writeValueAsBytes(messages));
        }
    }

    protected void _printActions(OutputStream out) throws Exception {
        if (!actions.isEmpty()) {
            out.write(utf8Encode(",\"actions\":"));
            out.write(mapper.writeValueAsBytes(actions));
        }
    }

    protected void _printSetup(OutputStream out) throws Exception {
        if (setup != null) {
            out.write(utf8Encode(",\"setup\":"));
            out.write(mapper.writeValueAsBytes(setup));
        }
    }

    protected void _printLayout(OutputStream out) throws Exception {
        if (layout != null) {
            out.write(utf8Encode(",\"layout\":"));
            out.write(mapper.writeValueAsBytes(layout));
        }
    }

    /**
     * Writes the scheda's own fields as top-level keys: strings are escaped inside quotes and
     * nested objects go through the mapper. Nothing is written when no scheda was set.
     */
    protected void _printScheda(OutputStream out) throws Exception {
        if (sch != null) {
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
            // dSep, sections and styles are written whenever a scheda is set; an unset dSep is
            // written empty.
            out.write(utf8Encode(",\"dSep\":\""));
            out.write(escapeSpecialCharacters(sch.getdSep() != null ? sch.getdSep() : ""));
            out.write(utf8Encode("\""));
            out.write(utf8Encode(",\"sections\":"));
            // Sections and styles are written even when null, in which case the mapper produces
            // the literal null.
            out.write(mapper.writeValueAsBytes(sch.getSections()));
            out.write(utf8Encode(",\"styles\":"));
            out.write(mapper.writeValueAsBytes(sch.getStyles()));
            out.flush();
        }
    }

    /**
     * Holds buttons from printButtons and from every scheda passed in.
     */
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

    /**
     * The mapper quotes and escapes the redirect target.
     */
    protected void _printRedirectFun(OutputStream out) throws Exception {
        if (redirectFun != null) {
            out.write(utf8Encode(",\"redirectFun\":"));
            out.write(mapper.writeValueAsBytes(redirectFun));
        }
    }

    /**
     * Only EXB finalization calls this and _printCursor.
     */
    protected void _printCover(OutputStream out) throws Exception {
        if (cover != null) {
            out.write(utf8Encode(",\"cover\":"));
            out.write(mapper.writeValueAsBytes(cover));
        }
    }

    protected void _printCursor(OutputStream out) throws Exception {
        if (cursor != null) {
            out.write(utf8Encode(",\"cursor\":"));
            out.write(mapper.writeValueAsBytes(cursor));
        }
    }

    /**
     * Runs for every type that finalization handles.
     */
    protected void _printMeta(OutputStream out) throws Exception {
        if (meta != null) {
            out.write(utf8Encode(",\"meta\":"));
            out.write(mapper.writeValueAsBytes(meta));
        }
    }
}
