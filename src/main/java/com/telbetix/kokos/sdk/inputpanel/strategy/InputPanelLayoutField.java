/*
 * Places one field, named by id, inside a layout section. It holds a list of attribute strings, a
 * deprecated set of grid positions and spans, and an absolute position given by column, row and
 * length. It is plain data with no checks: every value except id is null until set, and
 * InputPanelLayoutFieldBuilder is the fluent way to fill it.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import java.util.List;

public class InputPanelLayoutField {

    /**
     * Set by the constructor; the only property with a value on creation.
     */
    private String id;
    /**
     * Unlike in InputPanelLayoutSection, this list is not created up front, so getLayoutAttributes
     * returns null until set.
     */
    private List<String> layoutAttributes;
    /**
     * Number accepts any boxed numeric type, such as Integer or Double, so readers cannot assume a
     * specific subclass. Null means the value was never given.
     */
    private Number colSpan;
    private Number colStart;
    private Number colEnd;
    private Number rowSpan;
    private Number rowStart;
    private Number rowEnd;
    private Number absoluteColumn;
    private Number absoluteRow;
    private Number absoluteLength;

    public InputPanelLayoutField(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Deprecated
    public Number getColSpan() {
        return colSpan;
    }

    @Deprecated
    public void setColSpan(Number colSpan) {
        this.colSpan = colSpan;
    }

    @Deprecated
    public Number getColStart() {
        return colStart;
    }

    @Deprecated
    public void setColStart(Number colStart) {
        this.colStart = colStart;
    }

    @Deprecated
    public Number getColEnd() {
        return colEnd;
    }

    @Deprecated
    public void setColEnd(Number colEnd) {
        this.colEnd = colEnd;
    }

    @Deprecated
    public Number getRowSpan() {
        return rowSpan;
    }

    @Deprecated
    public void setRowSpan(Number rowSpan) {
        this.rowSpan = rowSpan;
    }

    @Deprecated
    public Number getRowStart() {
        return rowStart;
    }

    @Deprecated
    public void setRowStart(Number rowStart) {
        this.rowStart = rowStart;
    }

    @Deprecated
    public Number getRowEnd() {
        return rowEnd;
    }

    @Deprecated
    public void setRowEnd(Number rowEnd) {
        this.rowEnd = rowEnd;
    }

    public Number getAbsoluteColumn() {
        return absoluteColumn;
    }

    public void setAbsoluteColumn(Number absoluteColumn) {
        this.absoluteColumn = absoluteColumn;
    }

    public Number getAbsoluteRow() {
        return absoluteRow;
    }

    public void setAbsoluteRow(Number absoluteRow) {
        this.absoluteRow = absoluteRow;
    }

    public Number getAbsoluteLength() {
        return absoluteLength;
    }

    public void setAbsoluteLength(Number absoluteLength) {
        this.absoluteLength = absoluteLength;
    }

    public List<String> getLayoutAttributes() {
        return layoutAttributes;
    }

    public void setLayoutAttributes(List<String> layoutAttributes) {
        this.layoutAttributes = layoutAttributes;
    }
}
