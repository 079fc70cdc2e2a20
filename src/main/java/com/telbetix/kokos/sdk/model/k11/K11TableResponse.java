/*
 * Builds a fixed, non-editable table of seven columns that carries a single response row. The row
 * holds a status marker (*OK or *ERROR), an error value, a response code as text, and text, multi,
 * string and header slots. setTableRows replaces all rows with one row whose cells are keyed by
 * the column names. The setError overloads fill that row as an error, using a caller-given code or
 * the default 500, and pass null for the other four cells. containError looks only at the first
 * row's status cell, so it stays false until a row whose status cell is *ERROR is present.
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
   * These names serve two purposes: they define the columns and they address the cells inside a
   * row. The matching titles below are the display labels.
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
   * Values meant for the status cell; containError tests only for ERROR_STATUS.
   */
  public static final String OK_STATUS = "*OK";
  public static final String ERROR_STATUS = "*ERROR";
  /**
   * Code used by the one-argument setError, stored in the cell as the string "500".
   */
  public static final int DEFAULT_ERROR_CODE = 500;

  /**
   * Each instance builds its own table when it is constructed. Rows are only assigned by
   * setTableRows, and containError allows for a row list that is null or empty before that.
   */
  private TelbetixDataTable table =
      TelbetixDataTableBuilder.builder()
          .column(
              TelbetixDataColumnBuilder.builder()
                  .editable(false)
                  .name(TELBETIX_CODE_NAME)
                  .title(TELBETIX_CODE_TITLE)
                  .build())
          .column(
              TelbetixDataColumnBuilder.builder()
                  .editable(false)
                  .name(ERR_VALUE_NAME)
                  .title(ERR_VALUE_TITLE)
                  .build())
          .column(
              TelbetixDataColumnBuilder.builder()
                  .editable(false)
                  .name(RESP_CODE_NAME)
                  .title(RESP_CODE_TITLE)
                  .build())
          .column(
              TelbetixDataColumnBuilder.builder()
                  .editable(false)
                  .name(RESP_TEXT_NAME)
                  .title(RESP_TEXT_TITLE)
                  .build())
          .column(
              TelbetixDataColumnBuilder.builder()
                  .editable(false)
                  .name(RESP_MULTI_NAME)
                  .title(RESP_MULTI_TITLE)
                  .build())
          .column(
              TelbetixDataColumnBuilder.builder()
                  .editable(false)
                  .name(RESP_STRING_NAME)
                  .title(RESP_STRING_TITLE)
                  .build())
          .column(
              TelbetixDataColumnBuilder.builder()
                  .editable(false)
                  .name(RESP_HEADERS_NAME)
                  .title(RESP_HEADERS_TITLE)
                  .build())
          .build();

  /**
   * Overwrites any earlier row. For example, setError("timeout", 504) produces status *ERROR,
   * error value "timeout", code "504", and null in the remaining four cells.
   */
  public void setError(String errorMessage, int responseCode) {
    setTableRows(ERROR_STATUS, errorMessage, String.valueOf(responseCode), null, null, null, null);
  }

  /**
   * Same as the two-argument form, with the code fixed to "500".
   */
  public void setError(String errorMessage) {
    setTableRows(
        ERROR_STATUS, errorMessage, String.valueOf(DEFAULT_ERROR_CODE), null, null, null, null);
  }

  /**
   * Each test short-circuits, so a null row list, an empty list, a null cell map or a missing
   * status key returns false rather than throwing. The status value must equal *ERROR exactly.
   */
  public boolean containError() {
    return table.getRows() != null
        && !table.getRows().isEmpty()
        && table.getRows().get(0).getCells() != null
        && table.getRows().get(0).getCells().containsKey(TELBETIX_CODE_NAME)
        && ERROR_STATUS.equals(
            table.getRows().get(0).getCells().get(TELBETIX_CODE_NAME)
                .getValue());
  }

  public TelbetixDataTable getTable() {
    return table;
  }

  /**
   * The parameters follow the column order. Null arguments are passed to the cell builder
   * unchanged, so each column still gets a cell.
   */
  public void setTableRows(
      String telbetixCode,
      String errorValue,
      String responseCode,
      String responseText,
      String responseMulti,
      String responseString,
      String responseHeaders) {
    // The list comes from List.of and cannot be modified. Each call swaps in a new single-row list
    // instead of appending to the old one.
    table.setRows(
        List.of(
            TelbetixDataRowBuilder.builder()
                .cell(TELBETIX_CODE_NAME, TelbetixDataCellBuilder.builder().value(telbetixCode).build())
                .cell(ERR_VALUE_NAME, TelbetixDataCellBuilder.builder().value(errorValue).build())
                .cell(RESP_CODE_NAME, TelbetixDataCellBuilder.builder().value(responseCode).build())
                .cell(RESP_TEXT_NAME, TelbetixDataCellBuilder.builder().value(responseText).build())
                .cell(RESP_MULTI_NAME, TelbetixDataCellBuilder.builder().value(responseMulti).build())
                .cell(
                    RESP_STRING_NAME, TelbetixDataCellBuilder.builder().value(responseString).build())
                .cell(
                    RESP_HEADERS_NAME,
                    TelbetixDataCellBuilder.builder().value(responseHeaders).build())
                .build()));
  }
}
