/*
 * Holds one field of a layout as JSON: it extends a data cell with an id, a title, a visibility
 * flag and numbers that place the field inside a container. Jackson skips unknown keys when
 * reading and leaves out null values when writing, so any placement value that was never set is
 * absent from the output. Grid containers read the column and row start, end and span values,
 * while split containers read the absolute values. The copy constructor hands an existing cell to
 * the parent constructor, and every layout value declared here then starts null.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixLayoutField extends TelbetixDataCell {


    /**
     * Jackson marks this as required, but nothing in this class checks it, so a field built in
     * code can still carry a null id.
     */
    @JsonProperty(value = "id",required = true)
    private String id;


    @JsonProperty("title")
    private String title;

    /**
     * A Boolean wrapper, so null (unset and left out of the JSON) is a third state next to true
     * and false; unboxing a null value into a boolean throws.
     */
    @JsonProperty("visible")
    private Boolean visible;

    /**
     * The Number values keep whatever numeric type the JSON produced, so callers convert them
     * themselves, for example with intValue().
     */
    @JsonProperty("colSpan") /* used into a GridContainer */
    private Number colSpan;
    @JsonProperty("colStart")  /* used into a GridContainer */
    private Number colStart;
    @JsonProperty("colEnd")  /* used into a GridContainer */
    private Number colEnd;
    @JsonProperty("rowSpan") /* used into a GridContainer */
    private Number rowSpan;
    @JsonProperty("rowStart")  /* used into a GridContainer */
    private Number rowStart;
    @JsonProperty("rowEnd")  /* used into a GridContainer */
    private Number rowEnd;
    @JsonProperty("absoluteColumn")  /* used into a VSplitContainer */
    private Number absoluteColumn;
    @JsonProperty("absoluteRow")  /* used into a HSplitContainer */
    private Number absoluteRow;
    @JsonProperty("absoluteLength")  /* used into a HSplitContainer */
    private Number absoluteLength;

    @JsonProperty("absoluteHeight")  /* used into a VSplitContainer */
    private Number absoluteHeight;

    /**
     * Holds "field+" or "field" for fields that are created during conversion rather than read
     * from a layout definition.
     */
    @JsonProperty("useAs")  /* field+ / field, this is used when the field is created dynamically during conversion  */
    private String useAs;


    /**
     * Jackson needs this no-argument constructor to create the object before it fills the
     * annotated fields.
     */
    public TelbetixLayoutField() {
        super();
    }

    /**
     * Only the parent's cell state comes from the given cell; id, title, visible, useAs and all
     * placement values stay null until set.
     */
    public TelbetixLayoutField(TelbetixDataCell cell) {
        super(cell);
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public Number getAbsoluteHeight() {
        return absoluteHeight;
    }

    public void setAbsoluteHeight(Number absoluteHeight) {
        this.absoluteHeight = absoluteHeight;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public void setUseAs(String useAs) {
        this.useAs = useAs;
    }

    public String getUseAs(){
        return this.useAs;
    }
}
