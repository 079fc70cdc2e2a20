/*
 * Node of the layout tree, holding field slots in content and child sections in sections, which
 * the adapter walks recursively. It also carries an orientation flag, an id, a dim string, grid
 * column and row counts, a gap and a title. Both lists start as empty ArrayLists, so a section
 * built with no contents or children still converts to empty lists.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import com.telbetix.kokos.sdk.model.data.cell.TelbetixDataCellData;

import java.util.ArrayList;
import java.util.List;

public class InputPanelLayoutSection {
    /**
     * The order of this list is kept when the adapter converts it.
     */
    private List<InputPanelLayoutField<? extends TelbetixDataCellData>> content = new ArrayList<>();
    private String dim;
    private boolean horizontal;
    private String id;
    /**
     * Nested sections are converted by the same recursive call as their parent.
     */
    private List<InputPanelLayoutSection> sections = new ArrayList<>();
    /**
     * The grid numbers and the gap are null unless set, and the adapter passes them through
     * unchanged.
     */
    private Number gridCols;
    private Number gridRows;
    private Number gap;
    private String title;

    public List<InputPanelLayoutField<? extends TelbetixDataCellData>> getContent() {
        return content;
    }

    public void setContent(List<InputPanelLayoutField<? extends TelbetixDataCellData>> content) {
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
}
