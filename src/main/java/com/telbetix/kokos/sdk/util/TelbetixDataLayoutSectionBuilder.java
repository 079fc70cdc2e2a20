/*
 * Builds a TelbetixDataLayoutSection that can hold both fields (content) and nested sections. A
 * section tree is made by building the inner sections first and passing their build() results to
 * section or sections on the outer builder. Scalar options such as dim, horizontal, grid size and
 * gap are plain setters, where the last call wins.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataLayoutField;
import com.telbetix.kokos.sdk.model.data.TelbetixDataLayoutSection;

import java.util.List;

public class TelbetixDataLayoutSectionBuilder {
    /**
     * This one section object is the builder's only state; every call writes into it and build()
     * returns it.
     */
    private final TelbetixDataLayoutSection section = new TelbetixDataLayoutSection();

    private TelbetixDataLayoutSectionBuilder() {}

    public static TelbetixDataLayoutSectionBuilder builder() {
        return new TelbetixDataLayoutSectionBuilder();
    }

    public TelbetixDataLayoutSection build() {
        return section;
    }

    public TelbetixDataLayoutSectionBuilder id(String id) {
        this.section.setId(id);
        return this;
    }

    /**
     * Appends one field after any earlier ones; this method does no duplicate check, so passing
     * the same field twice adds it twice.
     */
    public TelbetixDataLayoutSectionBuilder content(TelbetixDataLayoutField content) {
        this.section.getContent().add(content);
        return this;
    }

    public TelbetixDataLayoutSectionBuilder contents(List<TelbetixDataLayoutField> contents) {
        this.section.getContent().addAll(contents);
        return this;
    }

    /**
     * The parameter shadows the field of the same name, so this.section is needed to reach the
     * section being built rather than the one passed in.
     */
    public TelbetixDataLayoutSectionBuilder section(TelbetixDataLayoutSection section) {
        this.section.getSections().add(section);
        return this;
    }

    /**
     * The given list's elements are appended in order to the section being built.
     */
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
}
