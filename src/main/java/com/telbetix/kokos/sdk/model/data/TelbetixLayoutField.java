/*
 * Describes one field placed in a layout section: every cell property inherited from
 * TelbetixDataCell plus an id, title, visibility, a use-as tag and grid or absolute placement
 * numbers. InputPanelAdapterService fills instances through TelbetixLayoutFieldBuilder from
 * InputPanelLayoutField. Jackson reads and writes them, skipping null properties on output and
 * ignoring unknown ones on input.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class TelbetixLayoutField extends TelbetixDataCell {

	/**
	 * Marked required in the JSON property metadata, but the getter and setter do not check it.
	 */
	@JsonProperty(value = "id", required = true)
	private String id;

	@JsonProperty("title")
	private String title;

	/**
	 * Starts as an empty list, so the getter returns null only after setLayoutAttributes(null).
	 * Because inclusion is NON_NULL, an empty list is still written as [].
	 */
	@JsonProperty("layoutAttributes")
	private List<String> layoutAttributes = new ArrayList<>();

	@JsonProperty("visible")
	private Boolean visible;

	/**
	 * Grid placement numbers, exposed by the deprecated accessors below and filled by the adapter
	 * from InputPanelLayoutField.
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

	/**
	 * Numbers for absolute placement, typed as Number so integer or decimal values both fit.
	 */
	@JsonProperty("absoluteColumn")
	private Number absoluteColumn;
	@JsonProperty("absoluteRow")
	private Number absoluteRow;
	@JsonProperty("absoluteLength")
	private Number absoluteLength;
	@JsonProperty("absoluteHeight")
	private Number absoluteHeight;
	
	@JsonProperty("useAs")
	private String useAs;

	public TelbetixLayoutField() {

	}

	/**
	 * Copies the inherited cell properties from cell, sharing its data, inputSettings, options and
	 * styleAttributes references rather than cloning them. Id, title and every placement field
	 * stay null, and layoutAttributes stays empty. A null cell leaves all inherited properties
	 * unset.
	 */
	public TelbetixLayoutField(TelbetixDataCell cell) {
		super(cell);
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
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

	public Number getAbsoluteHeight() {
		return absoluteHeight;
	}

	public void setAbsoluteHeight(Number absoluteHeight) {
		this.absoluteHeight = absoluteHeight;
	}

	/**
	 * @return the visible
	 */
	public Boolean getVisible() {
		return visible;
	}

	/**
	 * @param visible the visible to set
	 */
	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public void setUseAs(String useAs) {
		this.useAs = useAs;
	}

	public String getUseAs() {
		return useAs;
	}

	public List<String> getLayoutAttributes() {
		return layoutAttributes;
	}

	public void setLayoutAttributes(List<String> layoutAttributes) {
		this.layoutAttributes = layoutAttributes;
	}



}
