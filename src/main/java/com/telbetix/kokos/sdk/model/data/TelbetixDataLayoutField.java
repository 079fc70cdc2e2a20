/*
 * Places one layout item, identified by id, in a grid, with optional span, start and end values
 * for columns and rows. Jackson binds each value to a JSON key of the same name.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TelbetixDataLayoutField {

    /**
     * Only id is declared required to Jackson; the six position values may be absent and then stay
     * null.
     */
    @JsonProperty(value = "id", required = true)
    private String id;

    /**
     * Values are typed as Number, so Jackson may return Integer, Long or Double depending on the
     * JSON literal. Use intValue or doubleValue rather than a cast.
     */
    @JsonProperty("colSpan")
    private Number colSpan;

    @JsonProperty("colStart")
    private Number colStart;

    @JsonProperty("colEnd")
    private Number colEnd;

    @JsonProperty("rowSpan")
    private Number rowSpan;

    @JsonProperty("rowStart")
    private Number rowStart;

    @JsonProperty("rowEnd")
    private Number rowEnd;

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
