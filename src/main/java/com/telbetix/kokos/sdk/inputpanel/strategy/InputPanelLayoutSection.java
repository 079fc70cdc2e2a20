/*
 * Describes one section of a panel layout: the fields it shows and its nested child sections, so
 * sections form a tree under InputPanelLayout. Each section carries its own orientation flag,
 * optional section type, title, icon and size string, plus an absolute box given by column, width,
 * row and height. Grid columns, rows and gap remain as deprecated properties. The builder appends
 * to the content and sections lists through their getters, so those lists must not be null when it
 * runs.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSectionType;

import java.util.ArrayList;
import java.util.List;

public class InputPanelLayoutSection {

    /**
     * Field placements, kept in the order they were added.
     */
    private List<InputPanelLayoutField> content;
    /**
     * Free-form string; no format is checked here.
     */
    private String dim;
    private boolean horizontal;
    /**
     * Null unless set; the builder's withTabs sets it to TAB.
     */
    private TelbetixLayoutSectionType sectionsType;
    private String id;
    /**
     * Child sections. Each can hold its own children, so any traversal must be recursive.
     */
    private List<InputPanelLayoutSection> sections;
    private List<String> layoutAttributes;
    private Number gridCols;
    private Number gridRows;
    private Number gap;
    private String title;
    private String icon;
    /**
     * The four absolute values are independent Numbers. Nothing ties width to column or height to
     * row, and each stays null until set.
     */
    private Number absoluteColumn;
    private Number absoluteWidth;
    private Number absoluteRow;
    private Number absoluteHeight;

    /**
     * Creates all three lists empty, so a fresh section returns no null list and builders can add
     * to the lists directly. Setting a list to null later undoes that.
     */
    public InputPanelLayoutSection() {
        this.content = new ArrayList<>();
        this.sections = new ArrayList<>();
        this.layoutAttributes = new ArrayList<>();
    }

    public List<InputPanelLayoutField> getContent() {
        return content;
    }

    public void setContent(List<InputPanelLayoutField> content) {
        this.content = content;
    }

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public TelbetixLayoutSectionType getSectionsType() {
        return sectionsType;
    }

    public void setSectionsType(TelbetixLayoutSectionType sectionsType) {
        this.sectionsType = sectionsType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<InputPanelLayoutSection> getSections() {
        return sections;
    }

    public void setSections(List<InputPanelLayoutSection> sections) {
        this.sections = sections;
    }

    @Deprecated
    public Number getGridCols() {
        return gridCols;
    }

    @Deprecated
    public void setGridCols(Number gridCols) {
        this.gridCols = gridCols;
    }

    @Deprecated
    public Number getGridRows() {
        return gridRows;
    }

    @Deprecated
    public void setGridRows(Number gridRows) {
        this.gridRows = gridRows;
    }

    @Deprecated
    public Number getGap() {
        return gap;
    }

    @Deprecated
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

    public void setIcon(String tabIcon) {
        this.icon = tabIcon;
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

    public List<String> getLayoutAttributes() {
        return layoutAttributes;
    }

    public void setLayoutAttributes(List<String> layoutAttributes) {
        this.layoutAttributes = layoutAttributes;
    }
}
