/*
 * Wraps a table with seven read-only columns that report the outcome of a call: status, error
 * value, response code, text, multi value, string and headers. The constructor defines only the
 * columns. setTableRows replaces the rows with a single row that has one cell per column. setError
 * fills that row with the error status, the message and a numeric code. containError reads the
 * status cell of the first row back, so it reports an error only after setError, or a setTableRows
 * call that passes ERROR_STATUS, has run.
 */
package com.telbetix.kokos.sdk.model.k11;

import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataTableBuilder;

import java.util.List;

public class K11TableResponse {

    /**
     * The NAME constants are the keys of the cells and the TITLE constants are the column labels.
     * containError and setTableRows look cells up by name, so a name must match its column.
     */
    public static final String TELBETIX_CODE_NAME = "SMUPCODE";
    public static final String ERR_VALUE_NAME = "ERRVL";
    public static final String RESP_CODE_NAME = "CODE";
    public static final String RESP_TEXT_NAME = "RSPTXT";
    public static final String RESP_MULTI_NAME = "RSPMLT";
    public static final String RESP_STRING_NAME = "RSPSTR";
    public static final String RESP_HEADERS_NAME = "RSPHDR";
    public static final String TELBETIX_CODE_TITLE = "TelbetixCode";
    public static final String ERR_VALUE_TITLE = "ErrorValue";
    public static final String RESP_CODE_TITLE = "ResponseCode";
    public static final String RESP_TEXT_TITLE = "ResponseText";
    public static final String RESP_MULTI_TITLE = "ResponseMultis";
    public static final String RESP_STRING_TITLE = "ResponseString";
    public static final String RESP_HEADERS_TITLE = "ResponseHeaders";
    /**
     * These go into the SMUPCODE cell. containError tests only for ERROR_STATUS.
     */
    public static final String OK_STATUS = "*OK";
    public static final String ERROR_STATUS = "*ERROR";
    /**
     * Used by the one-argument setError when the caller gives no code.
     */
    public static final int DEFAULT_ERROR_CODE = 500;

    private TelbetixDataTable table;

    /**
     * Columns are added in this order. The table starts with no rows, so containError returns
     * false until a row is set.
     */
    public K11TableResponse() {
        var tableBuilder = TelbetixDataTableBuilder.builder();
        tableBuilder.column(TelbetixDataColumnBuilder.builder().editable(false).name(TELBETIX_CODE_NAME).title(TELBETIX_CODE_TITLE).build());
        tableBuilder.column(TelbetixDataColumnBuilder.builder().editable(false).name(ERR_VALUE_NAME).title(ERR_VALUE_TITLE).build());
        tableBuilder.column(TelbetixDataColumnBuilder.builder().editable(false).name(RESP_CODE_NAME).title(RESP_CODE_TITLE).build());
        tableBuilder.column(TelbetixDataColumnBuilder.builder().editable(false).name(RESP_TEXT_NAME).title(RESP_TEXT_TITLE).build());
        tableBuilder.column(TelbetixDataColumnBuilder.builder().editable(false).name(RESP_MULTI_NAME).title(RESP_MULTI_TITLE).build());
        tableBuilder.column(TelbetixDataColumnBuilder.builder().editable(false).name(RESP_STRING_NAME).title(RESP_STRING_TITLE).build());
        tableBuilder.column(TelbetixDataColumnBuilder.builder().editable(false).name(RESP_HEADERS_NAME).title(RESP_HEADERS_TITLE).build());
        this.table = tableBuilder.build();
    }

    /**
     * Overwrites any earlier row. For example, setError("Not found", 404) stores
     * SMUPCODE="*ERROR", ERRVL="Not found" and CODE="404", and the other four cells get null
     * values.
     */
    public void setError(String errorMessage, int responseCode) {
        setTableRows(ERROR_STATUS, errorMessage, String.valueOf(responseCode), null, null, null, null);
    }

    public void setError(String errorMessage) {
        setTableRows(ERROR_STATUS, errorMessage, String.valueOf(DEFAULT_ERROR_CODE), null, null, null, null);
    }

    /**
     * The checks run in order so that a missing row list, an empty list or a missing cell map
     * gives false instead of throwing. The result is true only when the first row's SMUPCODE cell
     * value equals "*ERROR" exactly.
     */
    public boolean containError() {
        return table.getRows() != null && !table.getRows().isEmpty()
                && table.getRows().get(0).getCells() != null
                && table.getRows().get(0).getCells().containsKey(TELBETIX_CODE_NAME)
                && ERROR_STATUS.equals(table.getRows().get(0).getCells().get(TELBETIX_CODE_NAME).getValue());
    }

    public TelbetixDataTable getTable() {
        return table;
    }

    /**
     * Each call replaces all rows with exactly one row. Each value is stored twice in its cell, as
     * the value and as the last argument of obj, after two empty strings.
     */
    public void setTableRows(String telbetixCode, String errorValue, String responseCode, String responseText, String responseMulti, String responseString, String responseHeaders) {
        table.setRows(List.of(TelbetixDataRowBuilder.builder()
            .cell(TELBETIX_CODE_NAME, TelbetixDataCellBuilder.builder().value(telbetixCode).obj("", "", telbetixCode).build())
            .cell(ERR_VALUE_NAME, TelbetixDataCellBuilder.builder().value(errorValue).obj("", "", errorValue).build())
            .cell(RESP_CODE_NAME, TelbetixDataCellBuilder.builder().value(responseCode).obj("", "", responseCode).build())
            .cell(RESP_TEXT_NAME, TelbetixDataCellBuilder.builder().value(responseText).obj("", "", responseText).build())
            .cell(RESP_MULTI_NAME, TelbetixDataCellBuilder.builder().value(responseMulti).obj("", "", responseMulti).build())
            .cell(RESP_STRING_NAME, TelbetixDataCellBuilder.builder().value(responseString).obj("", "", responseString).build())
            .cell(RESP_HEADERS_NAME, TelbetixDataCellBuilder.builder().value(responseHeaders).obj("", "", responseHeaders).build())
            .build()));
    }
}
