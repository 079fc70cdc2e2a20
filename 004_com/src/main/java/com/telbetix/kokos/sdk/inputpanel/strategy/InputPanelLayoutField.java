/*
 * A layout slot identified by an id and placed in a grid by column and row start, end and span
 * numbers, while also being a TelbetixDataCell. Placement values are Number objects, so integer or
 * decimal types are accepted, and each one stays null until it is set.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.cell.TelbetixDataCellData;

public class InputPanelLayoutField<T extends TelbetixDataCellData> extends TelbetixDataCell<T> {
    private String id;
    private Number colSpan;
    private Number colStart;
    private Number colEnd;
    private Number rowSpan;
    private Number rowStart;
    private Number rowEnd;

    /**
     * The id is the only value fixed at construction, and setId can still replace it later.
     */
    public InputPanelLayoutField(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Number getColSpan() {
        return colSpan;
    }

    public void setColSpan(Number colSpan) {
        this.colSpan = colSpan;
    }

    public Number getColStart() {
        return colStart;
    }

    public void setColStart(Number colStart) {
        this.colStart = colStart;
    }

    public Number getColEnd() {
        return colEnd;
    }

    public void setColEnd(Number colEnd) {
        this.colEnd = colEnd;
    }

    public Number getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(Number rowSpan) {
        this.rowSpan = rowSpan;
    }

    public Number getRowStart() {
        return rowStart;
    }

    public void setRowStart(Number rowStart) {
        this.rowStart = rowStart;
    }

    public Number getRowEnd() {
        return rowEnd;
    }

    public void setRowEnd(Number rowEnd) {
        this.rowEnd = rowEnd;
    }
}
