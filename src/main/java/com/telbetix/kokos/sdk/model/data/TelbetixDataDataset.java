/*
 * Subtype of data structure that holds a column list and a row list, both starting empty. Its type
 * is the description of TelbetixDataStructureType.FOR.
 */
package com.telbetix.kokos.sdk.model.data;

import java.util.ArrayList;
import java.util.List;

public class TelbetixDataDataset extends TelbetixDataStructure {

    /**
     * getType returns this field, not any field of the same name in the superclass.
     */
    protected String type = TelbetixDataStructureType.FOR.getDescription();

    List<TelbetixDataColumn> columns;

    List<TelbetixDataRow> rows;

    public TelbetixDataDataset() {
        columns = new ArrayList<>();
        rows = new ArrayList<>();
    }

    @Override
    public String getType() {
        return type;
    }

    public List<TelbetixDataColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<TelbetixDataColumn> columns) {
        this.columns = columns;
    }

    public List<TelbetixDataRow> getRows() {
        return rows;
    }

    public void setRows(List<TelbetixDataRow> rows) {
        this.rows = rows;
    }

}
