/*
 * Assembles a TelbetixDataLayoutSection, which holds layout fields and may hold further sections,
 * so a tree is built by passing finished sections to section() or sections(). builder() creates an
 * empty section, each method sets or appends to it and returns the builder, and build() returns
 * the section itself.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataLayoutField;
import com.telbetix.kokos.sdk.model.data.TelbetixDataLayoutSection;
import com.telbetix.kokos.sdk.model.data.cell.TelbetixDataCellData;

import java.util.List;

/**
 * Classe builder utilizzata per la definizione di una specifica sezione {@code TelbetixDataLayoutSection}.<br>
 * Lo sviluppo è stato opportunamente definito per poter creare una struttura innestabile, ovvero è possibile definire inner-sections all'interno di una principale.
 * @see com.telbetix.kokos.sdk.model.data.TelbetixDataLayoutSection
 */
public class TelbetixDataLayoutSectionBuilder {
    /**
     * Shared by every call on this builder; build() returns it as is, so calls after build() still
     * alter the returned section.
     */
    private final TelbetixDataLayoutSection section = new TelbetixDataLayoutSection();

    private TelbetixDataLayoutSectionBuilder() {
    }

    public static TelbetixDataLayoutSectionBuilder builder() {
        return new TelbetixDataLayoutSectionBuilder();
    }

    public TelbetixDataLayoutSection build() {
        return this.section;
    }

    public TelbetixDataLayoutSectionBuilder id(String id) {
        this.section.setId(id);
        return this;
    }

    public TelbetixDataLayoutSectionBuilder content(TelbetixDataLayoutField<? extends TelbetixDataCellData> content) {
        // Appends rather than replaces: fields keep the order of the calls, and adding the same
        // field twice lists it twice.
        this.section.getContent().add(content);
        return this;
    }

    public TelbetixDataLayoutSectionBuilder contents(List<TelbetixDataLayoutField<? extends TelbetixDataCellData>> contents) {
        this.section.getContent().addAll(contents);
        return this;
    }

    public TelbetixDataLayoutSectionBuilder section(TelbetixDataLayoutSection section) {
        // Appends one nested section after any added before; sections() appends a whole list in
        // its order.
        this.section.getSections().add(section);
        return this;
    }

    public TelbetixDataLayoutSectionBuilder sections(List<TelbetixDataLayoutSection> sections) {
        this.section.getSections().addAll(sections);
        return this;
    }

    public TelbetixDataLayoutSectionBuilder dim(String dim) {
        this.section.setDim(dim);
        return this;
    }

    public TelbetixDataLayoutSectionBuilder horizontal(boolean horizontal) {
        this.section.setHorizontal(horizontal);
        return this;
    }

    /**
     * Grid sizes and gap are taken as any Number with no range check.
     */
    public TelbetixDataLayoutSectionBuilder gridCols(Number gridCols) {
        this.section.setGridCols(gridCols);
        return this;
    }

    public TelbetixDataLayoutSectionBuilder gridRows(Number gridRows) {
        this.section.setGridRows(gridRows);
        return this;
    }

    public TelbetixDataLayoutSectionBuilder gap(Number gap) {
        this.section.setGap(gap);
        return this;
    }

    public TelbetixDataLayoutSectionBuilder title(String title) {
        this.section.setTitle(title);
        return this;
    }

}
