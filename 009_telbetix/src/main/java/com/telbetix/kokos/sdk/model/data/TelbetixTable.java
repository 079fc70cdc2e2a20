/*
 * Table-shaped data structure holding a list of columns, a list of rows and an optional popup. It
 * reports its type as the description of EXB.
 */
package com.telbetix.kokos.sdk.model.data;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a TelbetixTable object.
 */
public class TelbetixTable extends TelbetixDataStructure{

    /**
     * getType is overridden to return this field, so the reported type is this value unless code
     * in the package or a subclass reassigns it.
     */
    protected String type = TelbetixDataStructureType.EXB.getDescription();

    private List<TelbetixColumn> columns = new ArrayList<>();
    private List<TelbetixRow> rows = new ArrayList<>();

    /**
     * Null until set, unlike columns and rows, which start as empty lists.
     */
    private TelbetixUIPopup uiPopup;

    @Override
    public String getType() {
        return type;
    }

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
