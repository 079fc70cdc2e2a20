/*
 * One row of a table for JSON binding: cells keyed by string in insertion order, plus an optional
 * layout, row id and error flag. Unknown JSON properties are ignored on reading, and null fields
 * are left out on writing.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class is a Row of a {@link TelbetixDataTable}
 * A row contains a {@code cells} attribute and a {@code layout} attribute.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataRow {

    /**
     * Starts as an empty LinkedHashMap so cells keep the order they were added in; setCells may
     * replace it with any map, including null.
     */
    @JsonProperty("cells")
    private Map<String, TelbetixDataCell> cells = new LinkedHashMap<>();

    @JsonProperty("layout")
    private TelbetixLayout layout;

    @JsonProperty("rowId")
    private String rowId;

    @JsonProperty("error")
    private Boolean error;

    public Map<String, TelbetixDataCell> getCells() {
        return cells;
    }

    public void setCells(Map<String, TelbetixDataCell> cells) {
        this.cells = cells;
    }

    public TelbetixLayout getLayout() {
        return layout;
    }

    public void setLayout(TelbetixLayout layout) {
        this.layout = layout;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public Boolean getError() {
        return error;
    }

    public void setError(Boolean error) {
        this.error = error;
    }
}
