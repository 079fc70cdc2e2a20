/*
 * Fluent builder for one TelbetixLayoutSection created in the private constructor. Scalar setters
 * overwrite one property each. content, contents, section and sections append to the lists the
 * section returns, so repeated calls add entries instead of replacing them. build returns the same
 * instance every time, so later builder calls still change an already built section.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixLayoutField;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSectionType;

import java.util.List;

public class TelbetixLayoutSectionBuilder {

    private final TelbetixLayoutSection section;
    private TelbetixLayoutSectionBuilder() {
        section = new TelbetixLayoutSection();
    }

    public static TelbetixLayoutSectionBuilder builder() {
        return new TelbetixLayoutSectionBuilder();
    }

    public TelbetixLayoutSection build() {
        return section;
    }

    public TelbetixLayoutSectionBuilder id(String id) {
        section.setId(id);
        return this;
    }

    /**
     * Appends one field; calling this twice gives two entries in order.
     */
    public TelbetixLayoutSectionBuilder content(TelbetixLayoutField content) {
        section.getContent().add(content);
        return this;
    }

    public TelbetixLayoutSectionBuilder contents(List<TelbetixLayoutField> contents) {
        section.getContent().addAll(contents);
        return this;
    }

    /**
     * The parameter shadows the field, so this.section is the section being built and the argument
     * becomes one of its children.
     */
    public TelbetixLayoutSectionBuilder section(TelbetixLayoutSection section) {
        this.section.getSections().add(section);
        return this;
    }

    /**
     * Appends every element of the given list in order; the list itself is not kept.
     */
    public TelbetixLayoutSectionBuilder sections(List<TelbetixLayoutSection> section) {
        this.section.getSections().addAll(section);
        return this;
    }

    public TelbetixLayoutSectionBuilder dim(String dim) {
        section.setDim(dim);
        return this;
    }

    public TelbetixLayoutSectionBuilder horizontal(boolean horizontal) {
        section.setHorizontal(horizontal);
        return this;
    }

    public TelbetixLayoutSectionBuilder sectionsType(TelbetixLayoutSectionType sectionsType) {
        section.setSectionsType(sectionsType);
        return this;
    }

    public TelbetixLayoutSectionBuilder icon(String icon) {
        section.setIcon(icon);
        return this;
    }

    public TelbetixLayoutSectionBuilder gridCols(Number gridCols) {
        section.setGridCols(gridCols);
        return this;
    }

    public TelbetixLayoutSectionBuilder gridRows(Number gridRows) {
        section.setGridRows(gridRows);
        return this;
    }

    public TelbetixLayoutSectionBuilder gap(Number gap) {
        section.setGap(gap);
        return this;
    }

    public TelbetixLayoutSectionBuilder title(String title) {
        section.setTitle(title);
        return this;
    }

    public TelbetixLayoutSectionBuilder absoluteColumn(Number column) {
        section.setAbsoluteColumn(column);
        return this;
    }

    public TelbetixLayoutSectionBuilder absoluteWidth(Number width) {
        section.setAbsoluteWidth(width);
        return this;
    }

    public TelbetixLayoutSectionBuilder absoluteRow(Number row) {
        section.setAbsoluteRow(row);
        return this;
    }

    public TelbetixLayoutSectionBuilder absoluteHeight(Number height) {
        section.setAbsoluteHeight(height);
        return this;
    }

    /**
     * Replaces the attribute list with the caller's reference rather than appending to it.
     */
    public TelbetixLayoutSectionBuilder layoutAttributes(List<String> layoutAttributes) {
        section.setLayoutAttributes(layoutAttributes);
        return this;
    }
}
