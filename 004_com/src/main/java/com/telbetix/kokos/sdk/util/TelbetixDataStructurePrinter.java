/*
 * Streams one JSON object to an OutputStream piece by piece instead of building it in memory.
 * Initialization opens the object with a type and serviceInfo, the print methods append columns,
 * rows, nodes, messages and popups as arrays, and finalization closes whatever array is still
 * open, adds empty placeholders, buffered messages and debugInfo, then closes the object. The
 * shared fields lastElementWritten and firstElement record which array is open and whether the
 * next element needs a leading comma, so calls on one instance must target the same stream, start
 * with initialization and end with finalization. Each legacy method and its data counterpart
 * convert the element and delegate to each other, so the output form follows the current
 * ApiVersion.
 */
package com.telbetix.kokos.sdk.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ApiVersion;
import com.telbetix.kokos.sdk.model.data.DebugInfo;
import com.telbetix.kokos.sdk.model.data.TelbetixColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructureType;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixRow;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.model.data.TelbetixTreeNode;
import com.telbetix.kokos.sdk.model.data.TelbetixUIPopup;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Domain Specific Language for JSON output stream generation and handling. This class is stateful and not thread-safe!
 */
public class TelbetixDataStructurePrinter {

    /**
     * Written as the debugInfo runtime, with any extra text passed to finalization appended after
     * " - ".
     */
    private static final String RUNTIME = "Java 21";

    /**
     * Decides which method of each legacy/data pair writes output; the other converts and
     * delegates. Initialization of a FOR component switches it to V2 for the rest of the
     * instance's life.
     */
    private ApiVersion version;
    /**
     * Set by initialization and read by finalization, so finalization needs a prior initialization
     * or this is still null when it is read.
     */
    private Instant initalTimestamp;

    /**
     * Filled only through addMessage and written as a single "messages" array at finalization,
     * unlike printMessage, which streams each message at once.
     */
    final private List<TelbetixMessage> messages = new ArrayList<>();

    /**
     * Legacy columns printed so far; V2 conversions of legacy trees and rows take them as input.
     * dataColumns serves the reverse conversion in V1.
     */
    final private List<TelbetixColumn> columns = new ArrayList<>();
    final private List<TelbetixDataColumn> dataColumns = new ArrayList<>();

    /**
     * True while the open array holds no element yet, so the next element is written without a
     * leading comma.
     */
    private boolean firstElement = true;
    /**
     * Kind of the element written last; null means no array has been opened yet. A change of kind
     * closes the old array with "]" before a new key is written, except after UIPOPUP, which
     * leaves no array open.
     */
    private DATA_TYPE lastElementWritten;

    /**
     * Initialization and finalization are one-shot; the section flags tell finalization which of
     * the columns, rows and children keys still need an empty placeholder.
     */
    private boolean isInitializationWritten = false;
    private boolean isFinalizationWritten = false;
    private boolean isColumnWritten = false;
    private boolean isRowWritten = false;
    private boolean isNodeWritten = false;

    final private ObjectMapper mapper;

    public TelbetixDataStructurePrinter(){
        this(ApiVersion.V1);
    }

    public TelbetixDataStructurePrinter(ApiVersion version) {
        this.version = version;
        mapper = new ObjectMapper();
        // Null fields are left out of every element serialized through this mapper.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    private static byte[] utf8Encode(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public void printTelbetixDataStructureInitialization(OutputStream out, Fun fun) throws Exception {

        // Second and later calls write nothing.
        if(!isInitializationWritten) {
            initalTimestamp = Instant.now();
            // The component code of fun selects the "type" value; in V2, EXB is reported as DTA
            // and TRE as DTR.
            TelbetixDataStructureType type = TelbetixDataStructureType.getFromCode(fun.getComponent());

            out.write(utf8Encode("{"));

            switch (type) {
                case EXB:
                    out.write(utf8Encode("\"type\": \""));
                    out.write(utf8Encode(version.equals(ApiVersion.V2)? TelbetixDataStructureType.DTA.getDescription() : TelbetixDataStructureType.EXB.getDescription()));
                    out.write(utf8Encode("\""));
                    break;
                case TRE:
                    out.write(utf8Encode("\"type\": \""));
                    out.write(utf8Encode(version.equals(ApiVersion.V2)? TelbetixDataStructureType.DTR.getDescription() : TelbetixDataStructureType.TRE.getDescription()));
                    out.write(utf8Encode("\""));
                    break;
                case FBK:
                    out.write(utf8Encode("\"type\": \""));
                    out.write(utf8Encode(TelbetixDataStructureType.FBK.getDescription()));
                    out.write(utf8Encode("\""));
                    break;
                case EXD:
                // These four components share the EXD type; the default case writes no type field.
                case HTM:
                case EDT:
                case CDE:
                    out.write(utf8Encode("\"type\": \""));
                    out.write(utf8Encode(TelbetixDataStructureType.EXD.getDescription()));
                    out.write(utf8Encode("\""));
                    break;
                case FOR:
                    // FOR always produces the data form, so later legacy calls convert their input
                    // to V2 elements.
                    version = ApiVersion.V2;
                    out.write(utf8Encode("\"type\": \""));
                    out.write(utf8Encode(TelbetixDataStructureType.DTA.getDescription()));
                    out.write(utf8Encode("\""));
                    break;
                case SCH:
                    out.write(utf8Encode("\"type\": \""));
                    out.write(utf8Encode(TelbetixDataStructureType.SCH.getDescription()));
                    out.write(utf8Encode("\""));
                    break;
                case LAY:
                    out.write(utf8Encode("\"type\": \""));
                    out.write(utf8Encode(TelbetixDataStructureType.LAY.getDescription()));
                    out.write(utf8Encode("\""));
                    break;
                default:
                    break;
            }

            out.write(utf8Encode(",\"serviceInfo\": {"));
            out.write(utf8Encode("\"fun\":"));
            // Serializing the string through the mapper quotes and escapes it as a JSON string
            // value.
            out.write(mapper.writeValueAsBytes(fun.toString()));
            out.write(utf8Encode(",\"serviceName\":\"" + fun.getService() + "\""));
            out.write(utf8Encode("}"));

            // Flushing sends the header before any data is produced.
            out.flush();

            isInitializationWritten = true;
        }
    }

    public void printTelbetixDataStructureFinalization(OutputStream out, Fun fun) throws Exception {
        printTelbetixDataStructureFinalization(out, fun, null);
    }

    /**
     * Closes what initialization opened; additionalInformationRuntime may be null, in which case
     * the runtime is just RUNTIME.
     */
    public void printTelbetixDataStructureFinalization(OutputStream out, Fun fun, String additionalInformationRuntime) throws Exception {

        if(!isFinalizationWritten) {
            TelbetixDataStructureType type = TelbetixDataStructureType.getFromCode(fun.getComponent());
            switch (type) {
                case EXB:
                    // EXB: closes the open rows, columns or messages array, then adds empty
                    // columns and rows arrays for sections never written, so both keys are always
                    // present.
                    if(lastElementWritten != null && !lastElementWritten.equals(DATA_TYPE.UIPOPUP)) out.write(utf8Encode("]")); //rows
                    if(!isColumnWritten) out.write(utf8Encode(",\"columns\":[]"));
                    if(!isRowWritten) out.write(utf8Encode(",\"rows\":[]"));
                    printMessageClosure(out);
                    break;
                case TRE:
                    // TRE: any non-null last element means an array is open; a tree with no node
                    // still gets an empty children array.
                    if(lastElementWritten != null) out.write(utf8Encode("]")); //children
                    if(!isNodeWritten) out.write(utf8Encode(",\"children\":[]"));
                    printMessageClosure(out);
                    break;
                case FBK:
                    if(lastElementWritten != null) out.write(utf8Encode("]"));
                    printMessageClosure(out);
                    break;
                case EXD:
                case HTM:
                case EDT:
                case CDE:
                    // For these types only a streamed messages array can be open; after
                    // RAW_DATA_CONTENT nothing is closed.
                    if(lastElementWritten != null && lastElementWritten.equals(DATA_TYPE.MESSAGE)) out.write(utf8Encode("]")); //messages
                    printMessageClosure(out);
                    break;
                case FOR:
                    if(lastElementWritten != null) out.write(utf8Encode("]"));
                    if(!isColumnWritten) out.write(utf8Encode(",\"columns\":[]"));
                    if(!isRowWritten) out.write(utf8Encode(",\"rows\":[]"));
                    printMessageClosure(out);
                    break;
                default:
                    break;
            }

            Instant finalTimestamp = Instant.now();

            DebugInfo debugInfo = new DebugInfo();
            debugInfo.setInitialTimestamp(initalTimestamp.toString());
            debugInfo.setFinalTimestamp(finalTimestamp.toString());
            // Milliseconds between initialization and now; a call made 1.25 s after initialization
            // gives 1250.
            debugInfo.setExecutionTime_ms(initalTimestamp.until(finalTimestamp, ChronoUnit.MILLIS));
            // With "extra" passed in, the runtime reads "Java 21 - extra".
            debugInfo.setRuntime(additionalInformationRuntime != null ? RUNTIME + " - " + additionalInformationRuntime : RUNTIME);

            out.write(utf8Encode(",\"debugInfo\": "));
            out.write(mapper.writeValueAsBytes(debugInfo));

            // Closes the object opened by initialization.
            out.write(utf8Encode("}"));	// end of structure

            out.flush();

            isFinalizationWritten = true;
        }
    }

    /**
     * Legacy tree node; in V2 it is converted with the legacy columns printed so far and written
     * as a data node.
     */
    @Deprecated
    public void printTelbetixTreeNode(OutputStream out, TelbetixTreeNode node, boolean hasChildren) throws Exception {

        if(version.equals(ApiVersion.V2)){
            printTelbetixDataNode(out, node.toTelbetixDataNode(columns), hasChildren);
        } else {
            // The first node after a different kind closes that array and opens "children"; the
            // very first element opens "children" without closing anything.
            if (lastElementWritten != null) {
                if (lastElementWritten.compareTo(DATA_TYPE.NODE) != 0) {
                    out.write(utf8Encode("]"));

                    out.write(utf8Encode(",\"children\": ["));
                    firstElement = true;
                }
            } else {
                out.write(utf8Encode(",\"children\": ["));
                firstElement = true;
            }

            // A leaf is serialized whole. A node with children is written only up to its open
            // children array, and the caller must write its children and then call
            // printClosingOfTelbetixTreeNodeChildren.
            if (!hasChildren) {
                if (!firstElement) {
                    out.write(utf8Encode(","));
                }
                out.write(mapper.writeValueAsBytes(node));

                firstElement = false;
            } else {
                if (!firstElement) {
                    out.write(utf8Encode(","));
                }
                out.write(utf8Encode("{"));
                out.write(utf8Encode("\"content\": "));
                // A missing content or row is written as an empty object {}.
                out.write(node.getContent()!=null?mapper.writeValueAsBytes(node.getContent()):utf8Encode("{}"));
                out.write(utf8Encode(","));
                out.write(utf8Encode("\"row\": "));
                out.write(node.getRow()!=null?mapper.writeValueAsBytes(node.getRow()):utf8Encode("{}"));
                out.write(utf8Encode(","));
                out.write(utf8Encode("\"children\": ["));

                // The node's first child needs no leading comma.
                firstElement = true;
            }
            out.flush();

            lastElementWritten = DATA_TYPE.NODE;
            isNodeWritten = true;
        }
    }

    /**
     * Data-form node; in V1 it is converted with the data columns printed so far and written as a
     * legacy node.
     */
    public void printTelbetixDataNode(OutputStream out, TelbetixDataNode node, boolean hasChildren) throws Exception {

        if(version.equals(ApiVersion.V1)){
            printTelbetixTreeNode(out, node.toTelbetixTreeNode(dataColumns), hasChildren);
        } else {
            if (lastElementWritten != null) {
                if (lastElementWritten.compareTo(DATA_TYPE.NODE) != 0) {
                    out.write(utf8Encode("]"));

                    out.write(utf8Encode(",\"children\": ["));
                    firstElement = true;
                }
            } else {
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
                if (!firstElement) {
                    out.write(utf8Encode(","));
                }
                // Writes the opening fields of a parent node by hand so its children can be
                // streamed into the open array.
                out.write(utf8Encode("{"));
                out.write(utf8Encode("\"value\": \""));
                // A null value is written as an empty string.
                out.write(utf8Encode(node.getValue()!=null?node.getValue():""));
                out.write(utf8Encode("\","));

                // Each optional field carries its own trailing comma, so "children" always comes
                // last and no comma dangles.
                if(node.getObj()!=null) {
                    out.write(utf8Encode("\"obj\": "));
                    out.write(mapper.writeValueAsBytes(node.getObj()));
                    out.write(utf8Encode(","));
                }

                if(node.getCells()!=null) {
                    out.write(utf8Encode("\"cells\": "));
                    out.write(mapper.writeValueAsBytes(node.getCells()));
                    out.write(utf8Encode(","));
                }

                if(node.getIcon()!=null) {
                    out.write(utf8Encode("\"icon\": \""));
                    out.write(utf8Encode(node.getIcon()));
                    out.write(utf8Encode("\","));
                }

                if(node.getFun()!=null) {
                    out.write(utf8Encode("\"fun\": \""));
                    out.write(utf8Encode(node.getFun()));
                    out.write(utf8Encode("\","));
                }

                out.write(utf8Encode("\"children\": ["));

                firstElement = true;
            }
            out.flush();

            lastElementWritten = DATA_TYPE.NODE;
            isNodeWritten = true;
        }
    }

    @Deprecated
    public void printClosingOfTelbetixTreeNodeChildren(OutputStream out) throws Exception{
        // Closes the children array and the node object left open by a node printed with
        // hasChildren true.
        out.write(utf8Encode("]")); // children
        out.write(utf8Encode("}"));
        out.flush();
    }

    public void printTelbetixDataNodeClosure(OutputStream out) throws Exception{
        // Same closure for nodes printed with printTelbetixDataNode.
        out.write(utf8Encode("]")); // children
        out.write(utf8Encode("}"));
        out.flush();
    }

    @Deprecated
    public void printTelbetixColumns(OutputStream out, List<TelbetixColumn> columns) throws Exception {
        for(TelbetixColumn col : columns) {
            printTelbetixColumn(out, col);
        }
    }

    public void printTelbetixDataColumns(OutputStream out, List<TelbetixDataColumn> columns) throws Exception {
        for(TelbetixDataColumn col : columns) {
            printTelbetixDataColumn(out, col);
        }
    }

    /**
     * Legacy column; in V2 it is converted and written as a data column.
     */
    @Deprecated
    public void printTelbetixColumn(OutputStream out, TelbetixColumn col) throws Exception {
        if(version.equals(ApiVersion.V2)){
            printTelbetixDataColumn(out, col.toDataColumn());
        } else {
            if(lastElementWritten != null) {
                // Consecutive columns share one array; any other kind first closes its array.
                if (lastElementWritten.compareTo(DATA_TYPE.COLUMN) != 0) {
                    out.write(utf8Encode("]"));

                    out.write(utf8Encode(",\"columns\": ["));
                    firstElement = true;
                }
            } else {
                out.write(utf8Encode(",\"columns\": ["));
                firstElement = true;
            }

            if(!firstElement)
                out.write(utf8Encode(","));

            out.write(mapper.writeValueAsBytes(col));
            out.flush();

            firstElement = false;

            lastElementWritten = DATA_TYPE.COLUMN;
            isColumnWritten = true;

        }
        // Recorded in both versions, so later legacy rows and nodes can be converted against it.
        columns.add(col);
    }

    public void printTelbetixDataColumn(OutputStream out, TelbetixDataColumn col) throws Exception {
        if(version.equals(ApiVersion.V1)){
            printTelbetixColumn(out, col.toLegacyColumn());
        } else {
            if(lastElementWritten != null) {
                if (lastElementWritten.compareTo(DATA_TYPE.COLUMN) != 0) {
                    out.write(utf8Encode("]"));

                    out.write(utf8Encode(",\"columns\": ["));
                    firstElement = true;
                }
            } else {
                out.write(utf8Encode(",\"columns\": ["));
                firstElement = true;
            }

            if(!firstElement)
                out.write(utf8Encode(","));

            out.write(mapper.writeValueAsBytes(col));
            out.flush();

            firstElement = false;

            lastElementWritten = DATA_TYPE.COLUMN;
            isColumnWritten = true;
        }
        // Recorded in both versions for conversions of later data rows and nodes back to legacy
        // form.
        dataColumns.add(col);
    }

    @Deprecated
    public void printTelbetixRow(OutputStream out, TelbetixRow row) throws Exception {
        if(version.equals(ApiVersion.V2)){
            // The conversion sees only the columns printed before this call, so columns go first.
            printTelbetixDataRow(out, row.toTelbetixDataRow(columns));
        } else {
            if (lastElementWritten != null) {
                if (lastElementWritten.compareTo(DATA_TYPE.ROW) != 0) {
                    out.write(utf8Encode("]"));

                    out.write(utf8Encode(",\"rows\": ["));
                    firstElement = true;
                }
            } else {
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
    }

    public void printTelbetixDataRow(OutputStream out, TelbetixDataRow row) throws Exception {
        if(version.equals(ApiVersion.V1)){
            // In V1 the row is converted against the data columns printed so far.
            printTelbetixRow(out, row.toLegacyTelbetixRow(dataColumns));
        }
        else {
            if (lastElementWritten != null) {
                if (lastElementWritten.compareTo(DATA_TYPE.ROW) != 0) {
                    out.write(utf8Encode("]"));

                    out.write(utf8Encode(",\"rows\": ["));
                    firstElement = true;
                }
            } else {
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
    }

    public void printMessage(OutputStream out, TelbetixMessage message) throws Exception {

        // After a popup no array is open, so only the messages key is written; after rows, for
        // example, the output is "],\"messages\": [" followed by the message.
        if(lastElementWritten != null){
            if(!lastElementWritten.equals(DATA_TYPE.MESSAGE)) {
                if(!lastElementWritten.equals(DATA_TYPE.UIPOPUP)) {
                    out.write(utf8Encode("]"));
                }
                out.write(utf8Encode(",\"messages\": ["));
                firstElement = true;
            }
        } else {
            out.write(utf8Encode(",\"messages\": ["));
            firstElement = true;
        }

        if(!firstElement)
            out.write(utf8Encode(","));

        out.write(mapper.writeValueAsBytes(message));
        out.flush();

        firstElement = false;

        lastElementWritten = DATA_TYPE.MESSAGE;
    }

    public void printTelbetixRawData(OutputStream out, String xml) throws Exception {

        // Closes the open array before the data key.
        if(lastElementWritten != null)
            out.write(utf8Encode("]"));

        out.write(utf8Encode(",\"data\":"));
        out.write(mapper.writeValueAsBytes(xml));
    }

    public void printTelbetixRawDataContent(OutputStream out, String content) throws Exception {

        if(lastElementWritten != null)
            out.write(utf8Encode("]"));

        // Wraps the content in an XML envelope, inside a CDATA section, before it is serialized as
        // one JSON string.
        content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Base><Contenuto><![CDATA[" + content + "]]></Contenuto></Base>";

        out.write(utf8Encode(",\"data\":"));
        out.write(mapper.writeValueAsBytes(content));
        // Marks that no array is open, so finalization of EXD-like types writes no "]".
        lastElementWritten = DATA_TYPE.RAW_DATA_CONTENT;
    }

    @Deprecated
    public void printUIPopup(final OutputStream out, TelbetixUIPopup uiPopup) throws Exception {
        // In V2 the popup tree's children become data nodes, converted with an empty column list,
        // and are written as buttons.
        if(version.equals(ApiVersion.V2)){
            List<TelbetixDataNode> actions = uiPopup.getTelbetixTreeNode().getChildren().stream().map(e -> e.toTelbetixDataNode(new ArrayList<>())).toList();
            this.printButtons(out, actions);
        } else {
            if (lastElementWritten != null) {
                out.write(utf8Encode("]"));
                out.write(utf8Encode(",\"uiPopup\":"));
            }

            out.write(mapper.writeValueAsBytes(uiPopup));
            // The popup is a single object, not an array, so later calls must not close anything
            // after it.
            lastElementWritten = DATA_TYPE.UIPOPUP;
        }
    }

    /**
     * Data-form buttons; in V1 they become the children of a new tree node and are written as a
     * legacy popup.
     */
    public void printButtons(final OutputStream out, List<TelbetixDataNode> buttons) throws Exception {
        if(version.equals(ApiVersion.V1)){
            TelbetixTreeNode legacyTree = new TelbetixTreeNode();
            legacyTree.setChildren(buttons.stream().map(e -> e.toTelbetixTreeNode(new ArrayList<>())).toList());
            printUIPopup(out, TelbetixUIPopupBuilder.builder().treeNode(legacyTree).build());
        } else {
            if (lastElementWritten != null) {
                out.write(utf8Encode("]"));
                out.write(utf8Encode(",\"buttons\":"));
            }

            out.write(mapper.writeValueAsBytes(buttons));
            lastElementWritten = DATA_TYPE.UIPOPUP;
        }
    }

    public void printTelbetixSch(final OutputStream out, TelbetixSch sch) throws Exception {
        if(sch != null) {
            // Both methods write the object's fields straight into the enclosing JSON object; a
            // null argument writes nothing.
            ObjectWriter writer = mapper.writer()
                    .withoutAttribute("type")
                    .withoutAttribute("serviceInfo")
                    .withoutAttribute("debugInfo");

            String schJson = writer.writeValueAsString(sch);
            // Drops the outer braces and prefixes a comma, so {"a":1,"b":2} is written as
            // ,"a":1,"b":2.
            out.write(utf8Encode("," + schJson.substring(1, schJson.length() - 1)));
        }
    }

    public void printTelbetixLayout(final OutputStream out, TelbetixDataLayout lay) throws Exception {
        if(lay != null) {
            ObjectWriter writer = mapper.writer()
                    .withoutAttribute("type")
                    .withoutAttribute("serviceInfo")
                    .withoutAttribute("debugInfo");

            String layJson = writer.writeValueAsString(lay);
            out.write(utf8Encode("," + layJson.substring(1, layJson.length() - 1)));
        }
    }

    /* PRIVATE METHODS */

    private void printMessageClosure(final OutputStream out) throws Exception {
        // An empty buffer writes no messages key at all.
        if(!messages.isEmpty()){
            out.write(utf8Encode(",\"messages\":"));
            out.write(mapper.writeValueAsBytes(messages));
        }
    }

    /* GETTERS AND SETTERS */

    public void addMessage(TelbetixMessage message) {
        // Only buffers the message; it is written when finalization runs.
        this.messages.add(message);
    }

    public List<TelbetixColumn> getColumns(){
        // Returns the internal list, so changes by the caller affect later conversions.
        return columns;
    }

    public List<TelbetixMessage> getMessages() {
        return messages;
    }

    //Constants

    private enum DATA_TYPE {
        /**
         * Element kinds that lastElementWritten compares against to know which array is open.
         */
        COLUMN, ROW, NODE, MESSAGE, RAW_DATA, UIPOPUP, SCH, RAW_DATA_CONTENT
    }
}
