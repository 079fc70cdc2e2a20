/*
 * Runs a LOA40_SI FUN taken from INPUT(fun(...)) through a data provider bound to the caller's
 * execution context, reads the reply as a data table, and turns it into a single INFO or ERROR
 * message. Only the first row is inspected: its return code decides success, its processed object
 * enriches the success text, and its return description or the table's first message explains a
 * failure. Columns are located by their display titles, which are mapped to column names through
 * the table's column list. Missing input, call failures, parse failures and return-code outcomes
 * each end in one message.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.mcp.server.connectors.ContextualDataProvider;
import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsService(name = "KS_LOA40", description = "LOA40_SI transactional FUN proxy — maps EXB response to FBK")
public class KS_LOA40 extends KokosService {

    private static final Logger LOGGER = LoggerFactory.getLogger(KS_LOA40.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Only this exact return code counts as success; any other value, including a missing cell,
     * leads to the failure path.
     */
    private static final String SUCCESS_CODE = "*SUCCESS";

    // LOA40_SI response column titles
    private static final String RETURN_CODE_TITLE        = "Return\nCode";
    /**
     * These titles contain a line break between words, and they must match the response's column
     * titles exactly, newline included.
     */
    private static final String PROCESSED_OBJECT_TITLE   = "Oggetto\nTrattato";
    private static final String RETURN_DESCRIPTION_TITLE = "Return\nDescription";

    @DocsServiceMethod(
        component = "FBK",
        function  = "",
        description  = "Executes the LOA40_SI FUN provided in INPUT(fun(...)) and returns a FBK result",
        input = @DocsServiceParam(param = "fun")
    )
    @ServiceMethod("")
    public void executeLoa40(Fun fun, ExecutionContext context) throws Exception {
        // The FUN to run is the value of the fun key inside INPUT; a missing INPUT is searched as
        // an empty string.
        String loa40Fun = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(
            fun.getINPUT() != null ? fun.getINPUT() : "", "fun");

        if (loa40Fun == null || loa40Fun.isBlank()) {
            writeResult(new Loa40Result(false, "Missing required INPUT parameter: fun(...)"));
            return;
        }

        LOGGER.info("Executing LOA40_SI FUN: {}", loa40Fun);

        String responseBody;
        try {
            // Any exception from the call is logged and reported as an ERROR message instead of
            // propagating.
            responseBody = new ContextualDataProvider(context).executeFun(loa40Fun);
        } catch (Exception e) {
            LOGGER.error("LOA40_SI execution failed", e);
            writeResult(new Loa40Result(false, "LOA40_SI execution failed: " + e.getMessage()));
            return;
        }

        LOGGER.debug("LOA40_SI response: {}", responseBody);
        writeResult(parseLoa40Response(responseBody));
    }

    /**
     * A body that does not map to TelbetixDataTable yields a failure result carrying the parse
     * error text.
     */
    Loa40Result parseLoa40Response(String responseBody) {
        TelbetixDataTable table;
        try {
            table = OBJECT_MAPPER.readValue(responseBody, TelbetixDataTable.class);
        } catch (Exception e) {
            LOGGER.error("Cannot parse LOA40_SI response as TelbetixDataTable", e);
            return new Loa40Result(false, "Unexpected LOA40_SI response format: " + e.getMessage());
        }

        List<TelbetixDataRow> rows = table.getRows();
        if (rows == null || rows.isEmpty()) {
            return new Loa40Result(false, "No data returned from LOA40_SI operation");
        }

        // Cells are keyed by column name, so titles are first translated to names; a title absent
        // from the columns is used as the key itself.
        Map<String, String> titleToName = buildTitleToNameIndex(table.getColumns());
        TelbetixDataRow firstRow = rows.get(0);
        String returnCode        = getCellValue(firstRow, titleToName, RETURN_CODE_TITLE);
        String processedObject   = getCellValue(firstRow, titleToName, PROCESSED_OBJECT_TITLE);
        String returnDescription = getCellValue(firstRow, titleToName, RETURN_DESCRIPTION_TITLE);

        // For example, a first row with return code *SUCCESS and processed object ORD1 gives a
        // success message ending in "Processed object: ORD1".
        if (SUCCESS_CODE.equals(returnCode)) {
            String msg = (processedObject != null && !processedObject.isBlank())
                ? "Operation completed successfully. Processed object: " + processedObject
                : "Operation completed successfully.";
            return new Loa40Result(true, msg);
        }

        return new Loa40Result(false, resolveErrorDetail(returnDescription, table));
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private void writeResult(Loa40Result result) throws Exception {
        // The success flag alone selects the gravity: INFO for success and ERROR otherwise.
        TelbetixMessage msg = new TelbetixMessage();
        msg.setMessage(result.message());
        msg.setGravity(result.success() ? TelbetixMessage.TelbetixMessageGravity.INFO : TelbetixMessage.TelbetixMessageGravity.ERROR);
        writeMessage(msg);
    }

    /** Index from column title → column name. */
    private Map<String, String> buildTitleToNameIndex(List<TelbetixDataColumn> columns) {
        // If two columns share a title, the later column wins.
        Map<String, String> index = new HashMap<>();
        if (columns != null) {
            for (TelbetixDataColumn col : columns) {
                if (col.getTitle() != null && col.getName() != null) {
                    index.put(col.getTitle(), col.getName());
                }
            }
        }
        return index;
    }

    /**
     * Reads a cell by column title. Falls back to treating the string as a direct key
     * if no matching title is found.
     */
    private String getCellValue(TelbetixDataRow row, Map<String, String> titleToName, String columnTitle) {
        String colName = titleToName.getOrDefault(columnTitle, columnTitle);
        TelbetixDataCell cell = row.getCells().get(colName);
        // A missing cell gives null, which the callers treat the same as an unset value.
        return cell != null ? cell.getValue() : null;
    }

    /** Replaces each hyphen followed by an uppercase letter with a line break. */
    private String resolveErrorDetail(String returnDescription, TelbetixDataTable table) {
        if (returnDescription != null && !returnDescription.isBlank()) {
            // For example, "ERR-Missing field-Value too long" becomes three lines; a hyphen before
            // a lowercase letter or a digit is kept.
            return returnDescription.replaceAll("-(?=[A-Z])", "\n");
        }
        // Without a description, the table's first message is used when it has text; otherwise a
        // fixed fallback text is returned.
        if (table.getMessages() != null && !table.getMessages().isEmpty()) {
            String msg = table.getMessages().get(0).getMessage();
            if (msg != null) return msg;
        }
        return "Operation failed. Error details not available.";
    }

    /**
     * Outcome of one LOA40_SI call, consumed by writeResult.
     */
    record Loa40Result(boolean success, String message) {}
}
