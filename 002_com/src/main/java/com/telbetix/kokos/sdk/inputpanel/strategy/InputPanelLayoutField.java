package com.telbetix.kokos.sdk.inputpanel.strategy;

/**
 * Representation of an {@link InputPanelField} layout configuration.
 * It can modify the cell dimension of the {@link InputPanelField} instance.
 */
public class InputPanelLayoutField {

    /**
     * Id of the target field; it is expected to match the name of an InputPanelField.
     */
    private String id;
    /**
     * All layout values are Numbers and may stay null when not set; they are copied to the output
     * layout without conversion or checks.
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

    /**
     * Create an instance of {@link InputPanelLayoutField}
     * @param id a {@link String} representing the target field id.
     */
    public InputPanelLayoutField(final String id) {
        this.id = id;
    }

    /**
     * Get the {@link InputPanelLayoutField} target field id.
     * @return a {@link String} representing the id.
     */
    public String getId() {
        return this.id;
    }

    /**
     * Set the {@link InputPanelLayoutField} target field id.
     * @param id a {@link String} id.
     */
    public void setId(final String id) {
        this.id = id;
    }

    /**
     * Get the {@link InputPanelLayoutField} column span.
     * @return a {@link Number}.
     */
    public Number getColSpan() {
        return colSpan;
    }

    /**
     * Set the {@link InputPanelLayoutField} column span.
     * @param colSpan a {@link Number}.
     */
    public void setColSpan(final Number colSpan) {
        this.colSpan = colSpan;
    }

    /**
     * Get the {@link InputPanelLayoutField} column start.
     * @return a {@link Number}.
     */
    public Number getColStart() {
        return colStart;
    }

    /**
     * Set the {@link InputPanelLayoutField} column start.
     * @param colStart a {@link Number}.
     */
    public void setColStart(final Number colStart) {
        this.colStart = colStart;
    }

    /**
     * Get the {@link InputPanelLayoutField} column end.
     * @return a {@link Number}.
     */
    public Number getColEnd() {
        return colEnd;
    }

    /**
     * Set the {@link InputPanelLayoutField} column end.
     * @param colEnd a {@link Number}.
     */
    public void setColEnd(final Number colEnd) {
        this.colEnd = colEnd;
    }

    /**
     * Get the {@link InputPanelLayoutField} row span.
     * @return a {@link Number}.
     */
    public Number getRowSpan() {
        return rowSpan;
    }

    /**
     * Set the {@link InputPanelLayoutField} row span.
     * @param rowSpan a {@link Number}.
     */
    public void setRowSpan(final Number rowSpan) {
        this.rowSpan = rowSpan;
    }

    /**
     * Get the {@link InputPanelLayoutField} row start.
     * @return a {@link Number}.
     */
    public Number getRowStart() {
        return rowStart;
    }

    /**
     * Set the {@link InputPanelLayoutField} row start.
     * @param rowStart a {@link Number}.
     */
    public void setRowStart(final Number rowStart) {
        this.rowStart = rowStart;
    }

    /**
     * Get the {@link InputPanelLayoutField} row end.
     * @return a {@link Number}.
     */
    public Number getRowEnd() {
        return rowEnd;
    }

    /**
     * Set the {@link InputPanelLayoutField} row end.
     * @param rowEnd a {@link Number}.
     */
    public void setRowEnd(final Number rowEnd) {
        this.rowEnd = rowEnd;
    }

    /**
     * Absolute column of the field when the layout is absolute.
     */
    public Number getAbsoluteColumn() {
        return absoluteColumn;
    }

    public void setAbsoluteColumn(Number absoluteColumn) {
        this.absoluteColumn = absoluteColumn;
    }

    /**
     * Absolute row of the field when the layout is absolute.
     */
    public Number getAbsoluteRow() {
        return absoluteRow;
    }

    public void setAbsoluteRow(Number absoluteRow) {
        this.absoluteRow = absoluteRow;
    }

    /**
     * Absolute length of the field when the layout is absolute.
     */
    public Number getAbsoluteLength() {
        return absoluteLength;
    }

    public void setAbsoluteLength(Number absoluteLength) {
        this.absoluteLength = absoluteLength;
    }
}
