/*
 * Models one section of a data layout. A section can nest: it holds an ordered list of fields in
 * content and a list of child sections, so a layout forms a tree whose leaves are
 * TelbetixDataLayoutField entries. Grid settings (gridCols, gridRows, gap), orientation, style
 * name, size and title are held separately for each section. Both lists start empty rather than
 * null, so NON_NULL still writes a fresh section's lists as [].
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telbetix.kokos.sdk.model.data.cell.TelbetixDataCellData;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe utilizzata per definire una section all'interno di un layout di dati tabellari
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixDataLayoutSection {

    @JsonProperty("id")
    private String id;

    /**
     * Order is kept as inserted. setContent stores the list it is given without copying it, so
     * later changes to that list show up here.
     */
    @JsonProperty("content")
    private List<TelbetixDataLayoutField<? extends TelbetixDataCellData>> content = new ArrayList<>();

    @JsonProperty("sections")
    private List<TelbetixDataLayoutSection> sections = new ArrayList<>();

    /**
     * Dimensione della sezione
     */
    @JsonProperty("dim")
    private String dim;

    /**
     * Primitive, so it defaults to false and is always written; NON_NULL cannot omit it.
     */
    @JsonProperty("horizontal")
    private boolean horizontal;

    @JsonProperty("styleName")
    private String styleName;

    @JsonProperty("gridCols")
    private Number gridCols;

    @JsonProperty("gridRows")
    private Number gridRows;

    @JsonProperty("gap")
    private Number gap;

    @JsonProperty("title")
    private String title;

    /**
     * Ignored by Jackson along with its getter and setter, so it only travels through Java code.
     */
    @Deprecated
    @JsonIgnore
    private String columns;

    public List<TelbetixDataLayoutField<? extends TelbetixDataCellData>> getContent() {
        return content;
    }

    public void setContent(List<TelbetixDataLayoutField<? extends TelbetixDataCellData>> content) {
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

    public List<TelbetixDataLayoutSection> getSections() {
        return sections;
    }

    public void setSections(List<TelbetixDataLayoutSection> sections) {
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

    @Deprecated
    public String getColumns() {
        return columns;
    }

    @Deprecated
    public void setColumns(String columns) {
        this.columns = columns;
    }
}
