/*
 * Describes one node of a JSON layout tree: an id, the fields it contains, child sections of the
 * same type, a dim string, a horizontal flag, and grid column, row and gap numbers. Sections nest
 * to any depth through the sections list.
 */
package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class TelbetixDataLayoutSection {

    @JsonProperty("id")
    private String id;

    /**
     * Both lists are created empty, so a section read from JSON without content or sections still
     * returns non-null lists; the setters can replace them with null.
     */
    @JsonProperty("content")
    private List<TelbetixDataLayoutField> content = new ArrayList<>();

    @JsonProperty("sections")
    private List<TelbetixDataLayoutSection> sections = new ArrayList<>();

    @JsonProperty("dim")
    private String dim;

    /**
     * Primitive boolean, so a missing horizontal key leaves it false rather than null.
     */
    @JsonProperty("horizontal")
    private boolean horizontal;

    /**
     * gridCols, gridRows and gap are boxed Number values that stay null when the JSON omits them,
     * unlike horizontal. Jackson may deliver Integer, Long or Double for them.
     */
    @JsonProperty("gridCols")
    private Number gridCols;

    @JsonProperty("gridRows")
    private Number gridRows;

    @JsonProperty("gap")
    private Number gap;

    public List<TelbetixDataLayoutField> getContent() {
        return content;
    }

    public void setContent(List<TelbetixDataLayoutField> content) {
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

}
