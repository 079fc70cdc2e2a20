/*
 * Deprecated Jackson-mapped table holding columns, rows and an optional popup; unknown properties
 * are ignored on reading and null fields are omitted on writing.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Deprecated
public class TelbetixTable extends TelbetixDataStructure {

    /**
     * getType always returns this fixed "TelbetixTable" value, and no setter exists for it.
     */
    private final String type = "TelbetixTable";

    @Override
    public String getType() {
        return this.type;
    }

    /**
     * Both lists start empty, so their getters return null only if a setter was given null.
     */
    private List<TelbetixColumn> columns = new ArrayList<>();
    private List<TelbetixRow> rows = new ArrayList<>();
    private TelbetixUIPopup uiPopup;

    public List<TelbetixColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<TelbetixColumn> columns) {
        this.columns = columns;
    }

    public List<TelbetixRow> getRows() {
        return rows;
    }

    public void setRows(List<TelbetixRow> rows) {
        this.rows = rows;
    }

    public TelbetixUIPopup getUiPopup() {
        return uiPopup;
    }

    public void setUiPopup(TelbetixUIPopup uiPopup) {
        this.uiPopup = uiPopup;
    }
}
