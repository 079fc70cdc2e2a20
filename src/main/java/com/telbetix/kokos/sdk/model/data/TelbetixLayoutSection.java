/*
 * Describes one node of a layout tree: a section holds its own fields in content and its child
 * sections in sections, so a page is built by nesting sections. It extends a dynamic attribute map
 * and is mapped by Jackson with unknown keys ignored and null values omitted. gridCols, gridRows
 * and gap apply when the section acts as a grid container. The absolute values give the section's
 * place in vertical or horizontal split containers. The constructor starts both lists empty, so
 * they are written as empty arrays rather than left out, unless a setter sets them to null.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixLayoutSection extends DynamicAttributeMap {

    @JsonProperty("id")
    private String id;

    /**
     * The fields of this section, kept in list order.
     */
    @JsonProperty("content")
    private List<TelbetixLayoutField> content;


    /**
     * Child sections of the same type. Jackson writes them recursively, so the nesting must form a
     * tree: a section that contained itself would never finish serializing.
     */
    @JsonProperty("sections")
    private List<TelbetixLayoutSection> sections;

    /**
     * Kept as a string, unlike the numeric placement values below.
     */
    @JsonProperty("dim") /* used into an HSplitContainer */
    private String dim;

    @JsonProperty("collapsible")
    private Boolean collapsible;

    @JsonProperty("horizontal")
    private Boolean horizontal;

    @JsonProperty("icon")
    private String icon;

    /**
     * The children's type is held in the TelbetixLayoutSectionType enum, not as free text.
     */
    @JsonProperty("sectionsType")
    private TelbetixLayoutSectionType sectionsType;


    @JsonProperty("styleName")
    private String styleName;

    @JsonProperty("gridCols") /* used into a GridContainer */
    private Number gridCols;
    @JsonProperty("gridRows") /* used into a GridContainer */
    private Number gridRows;
    @JsonProperty("gap") /* used into a GridContainer */
    private Number gap;

    @JsonProperty("title")
    private String title;

    @JsonProperty("absoluteColumn") /* used into a VSplitContainer */
    private Number absoluteColumn;

    @JsonProperty("absoluteWidth") /* used into a VSplitContainer */
    private Number absoluteWidth;


    @JsonProperty("absoluteRow") /* used into a HSplitContainer */
    private Number absoluteRow;

    @JsonProperty("absoluteHeight") /* used into a HSplitContainer */
    private Number absoluteHeight;

    /**
     * A string, unlike the numeric gridCols, so it is not converted to a number here.
     */
    @JsonProperty("columns")
    private String columns;


    public TelbetixLayoutSection() {
        super();
        content = new ArrayList<>();
        sections = new ArrayList<>();
    }


    public List<TelbetixLayoutField> getContent() {
        return content;
    }

    /**
     * Stores the given list reference as it is, and null removes the content key from the JSON
     * output.
     */
    public void setContent(List<TelbetixLayoutField> content) {
        this.content = content;
    }

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    /**
     * Returns the wrapper and may be null, so code such as if (section.isHorizontal()) throws when
     * the value was never set.
     */
    public Boolean isHorizontal() {
        return horizontal;
    }

    public void setHorizontal(Boolean horizontal) {
        this.horizontal = horizontal;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<TelbetixLayoutSection> getSections() {
        return sections;
    }

    public void setSections(List<TelbetixLayoutSection> sections) {
        this.sections = sections;
    }

    public String getStyleName() {
        return styleName;
    }

    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }

    public Number getGridCols() {
        return gridCols;
    }

    public void setGridCols(Number gridCols) {
        this.gridCols = gridCols;
    }

    public Number getGridRows() {
        return gridRows;
    }

    public void setGridRows(Number gridRows) {
        this.gridRows = gridRows;
    }

    public Number getGap() {
        return gap;
    }

    public void setGap(Number gap) {
        this.gap = gap;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public TelbetixLayoutSectionType getSectionsType() {
        return sectionsType;
    }

    public void setSectionsType(TelbetixLayoutSectionType sectionsType) {
        this.sectionsType = sectionsType;
    }


    public Number getAbsoluteColumn() {
        return absoluteColumn;
    }

    public void setAbsoluteColumn(Number absoluteColumn) {
        this.absoluteColumn = absoluteColumn;
    }

    public Number getAbsoluteWidth() {
        return absoluteWidth;
    }

    public void setAbsoluteWidth(Number absoluteWidth) {
        this.absoluteWidth = absoluteWidth;
    }

    public Number getAbsoluteRow() {
        return absoluteRow;
    }

    public void setAbsoluteRow(Number absoluteRow) {
        this.absoluteRow = absoluteRow;
    }

    public Number getAbsoluteHeight() {
        return absoluteHeight;
    }

    public void setAbsoluteHeight(Number absoluteHeight) {
        this.absoluteHeight = absoluteHeight;
    }

    /**
     * May be null like horizontal, so check for null before unboxing.
     */
    public Boolean getCollapsible() {
        return collapsible;
    }

    public void setCollapsible(Boolean collapsible) {
        this.collapsible = collapsible;
    }

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    /**
     * Unlike content and sections, this list starts null and stays out of the JSON until set.
     */
    @JsonProperty("layoutAttributes")
    private List<String> layoutAttributes;

    public List<String> getLayoutAttributes() {
        return layoutAttributes;
    }

    public void setLayoutAttributes(List<String> layoutAttributes) {
        this.layoutAttributes = layoutAttributes;
    }
}
