/*
 * Holds one row of tabular data: its cells are keyed by column name in insertion order, and it has
 * its own layout. It converts itself to the TelbetixRow form by walking a given column list.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Classe rappresentante una riga contenuta all'interno di qualunque {@link TelbetixDataStructure} con dati tabellari
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataRow {

    /**
     * Rappresenta le celle di una riga di dati tabellari
     */
    @JsonProperty("cells")
    private Map<String, TelbetixDataCell> cells = new LinkedHashMap<>();

    /**
     * Starts as an empty layout, so a row writes a layout object even when none was set.
     */
    @JsonProperty("layout")
    private TelbetixDataLayout layout = new TelbetixDataLayout();

    public Map<String, TelbetixDataCell> getCells() {
        return cells;
    }

    public void setCells(Map<String, TelbetixDataCell> cells) {
        this.cells = cells;
    }

    public TelbetixDataLayout getLayout() {
        return layout;
    }

    public void setLayout(TelbetixDataLayout layout) {
        this.layout = layout;
    }

    public TelbetixRow toLegacyTelbetixRow(List<TelbetixDataColumn> columnList) {
        TelbetixRow row = new TelbetixRow();

        // Output follows columnList, not the map: cells without a column are dropped. Every column
        // name must be a key of cells, since get then returns null and the next call fails.
        for (TelbetixDataColumn col : columnList) {
            TelbetixDataCell cell = this.cells.get(col.getName());
            row.getFields().put(col.getName(), cell.toTelbetixCell(col));
        }

        return row;
    }

}
