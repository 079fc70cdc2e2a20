package com.telbetix.kokos.sdk.inputpanel.strategy;

import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSectionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Node of the layout tree: it holds field layouts in content and child sections in sections, both
 * mapped recursively by the adapter service.
 */
public class InputPanelLayoutSection {

    /**
     * Starts as an empty list so that adding content or mapping it never meets null unless
     * setContent is passed null.
     */
    private List<InputPanelLayoutField> content = new ArrayList<>();
    private String dim;
    private boolean horizontal;
    private TelbetixLayoutSectionType sectionsType;
    private String id;
    /**
     * Starts empty; the adapter maps this list recursively, so a null set here throws during
     * adaptation.
     */
    private List<InputPanelLayoutSection> sections = new ArrayList<>();
    private Number gridCols;
    private Number gridRows;
    private Number gap;
    private String title;
    private String icon;
    /**
     * Absolute position and size values, copied as they are to the output section.
     */
    private Number absoluteColumn;
    private Number absoluteWidth;
    private Number absoluteRow;
    private Number absoluteHeight;

    /**
     * Get the content
     * @return List<InputPanelLayoutField>
     */
    public List<InputPanelLayoutField> getContent() {
        return content;
    }

    /**
     * Set the content
     * @param content
     */
    public void setContent(final List<InputPanelLayoutField> content) {
        // Replaces the list instead of copying it; later changes to the passed list are seen here.
        this.content = content;
    }

    /**
     * Get the dim
     * @return String
     */
    public String getDim() {
        return dim;
    }

    /**
     * Set the dim
     * @param dim
     */
    public void setDim(final String dim) {
        this.dim = dim;
    }

    /**
     * Get the horizontal
     * @return boolean
     */
    public boolean isHorizontal() {
        return horizontal;
    }

    /**
     * Set the horizontal
     * @param horizontal
     */
    public void setHorizontal(final boolean horizontal) {
        this.horizontal = horizontal;
    }

    /**
     * Get the sectionsType
     * @return TelbetixLayoutSectionType
     */
    public TelbetixLayoutSectionType getSectionsType() {
        return sectionsType;
    }

    /**
     * Set the sectionsType
     * @param sectionsType
     */
    public void setSectionsType(final TelbetixLayoutSectionType sectionsType) {
        this.sectionsType = sectionsType;
    }

    /**
     * Get the id
     * @return String
     */
    public String getId() {
        return id;
    }

    /**
     * Set the id
     * @param id
     */
    public void setId(final String id) {
        this.id = id;
    }

    /**
     * Get the sections
     * @return List<InputPanelLayoutSection>
     */
    public List<InputPanelLayoutSection> getSections() {
        return sections;
    }

    /**
     * Set the sections
     * @param sections
     */
    public void setSections(final List<InputPanelLayoutSection> sections) {
        // Replaces the list instead of copying it; a null value here breaks the recursive mapping.
        this.sections = sections;
    }

    /**
     * Get the gridCols
     * @return Number
     */
    public Number getGridCols() {
        return gridCols;
    }

    /**
     * Set the gridCols
     * @param gridCols
     */
    public void setGridCols(final Number gridCols) {
        this.gridCols = gridCols;
    }

    /**
     * Get the gridRows
     * @return Number
     */
    public Number getGridRows() {
        return gridRows;
    }

    /**
     * Set the gridRows
     * @param gridRows
     */
    public void setGridRows(final Number gridRows) {
        this.gridRows = gridRows;
    }

    /**
     * Get the gap
     * @return Number
     */
    public Number getGap() {
        return gap;
    }

    /**
     * Set the gap
     * @param gap
     */
    public void setGap(final Number gap) {
        this.gap = gap;
    }

    /**
     * Get the title
     * @return String
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set the title
     * @param title
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * Get the icon
     * @return String
     */
    public String getIcon() {
        return icon;
    }

    /**
     * Set the icon
     * @param tabIcon
     */
    public void setIcon(final String tabIcon) {
        this.icon = tabIcon;
    }

    /**
     * Get the absolute column
     * @return Number
     */
    public Number getAbsoluteColumn() {
        return absoluteColumn;
    }

    /**
     * Set the absolute column
     * @param absoluteColumn
     */
    public void setAbsoluteColumn(final Number absoluteColumn) {
        this.absoluteColumn = absoluteColumn;
    }

    /**
     * Get the absolute width
     * @return Number
     */
    public Number getAbsoluteWidth() {
        return absoluteWidth;
    }

    /**
     * Set the absolute width
     * @param absoluteWidth
     */
    public void setAbsoluteWidth(final Number absoluteWidth) {
        this.absoluteWidth = absoluteWidth;
    }

    /**
     * Get the absolute row
     * @return Number
     */
    public Number getAbsoluteRow() {
        return absoluteRow;
    }

    /**
     * Set the absolute row
     * @param absoluteRow
     */
    public void setAbsoluteRow(final Number absoluteRow) {
        this.absoluteRow = absoluteRow;
    }

    /**
     * Get the absolute height
     * @return Number
     */
    public Number getAbsoluteHeight() {
        return absoluteHeight;
    }

    /**
     * Set the absolute height
     * @param absoluteHeight
     */
    public void setAbsoluteHeight(final Number absoluteHeight) {
        this.absoluteHeight = absoluteHeight;
    }
}
