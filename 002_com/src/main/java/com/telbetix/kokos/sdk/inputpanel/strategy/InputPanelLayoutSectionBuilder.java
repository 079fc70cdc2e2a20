/*
 * Builds an InputPanelLayoutSection through chained calls that all write into one section object,
 * created when the builder is made. The setters store single values, while withContent,
 * withContents, withSection and withSections append to the section's content and child-section
 * lists. Nesting a section built by another builder this way forms the tree that
 * InputPanelAdapterService walks recursively when it maps layout sections. build hands back that
 * same object rather than a copy, so later calls on the builder still change it.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSectionType;

import java.util.List;

/**
 * Builder of {@link InputPanelLayoutSection}.
 * An {@link InputPanelLayoutSection} represent the visual layout of an {@link InputPanelData},
 * it is a hierarchical container of fields and other layout components.
 */
public class InputPanelLayoutSectionBuilder {

    /**
     * The one section that every method mutates and that build returns; the builder and whoever
     * holds the built result share it.
     */
    private final InputPanelLayoutSection section;

    private InputPanelLayoutSectionBuilder() {
        this.section = new InputPanelLayoutSection();
        // Layouts start vertical, and horizontal() is the only way to change this here; the
        // builder has no call to switch it back to false.
        this.section.setHorizontal(false);
    }

    /**
     * Create an {@link InputPanelLayoutSectionBuilder} instance.
     * @return a {@link InputPanelLayoutSectionBuilder} instance.
     */
    public static InputPanelLayoutSectionBuilder builder() {
        return new InputPanelLayoutSectionBuilder();
    }

    /**
     * Set the id.
     * @param id a {@link String} representing the id.
     * @return a {@link InputPanelLayoutSectionBuilder} instance.
     */
    public InputPanelLayoutSectionBuilder withId(final String id) {
        this.section.setId(id);
        return this;
    }

    public InputPanelLayoutSectionBuilder withDim(final String dim) {
        this.section.setDim(dim);
        return this;
    }

    public InputPanelLayoutSectionBuilder horizontal() {
        this.section.setHorizontal(true);
        return this;
    }

    public InputPanelLayoutSectionBuilder withTabs() {
        // Only TAB can be set through the builder; if withTabs is never called, sectionsType stays
        // null and the adapter passes that null on.
        this.section.setSectionsType(TelbetixLayoutSectionType.TAB);
        return this;
    }

    public InputPanelLayoutSectionBuilder withGridCols(final Number gridCols) {
        this.section.setGridCols(gridCols);
        return this;
    }

    public InputPanelLayoutSectionBuilder withGridRows(final Number gridRows) {
        this.section.setGridRows(gridRows);
        return this;
    }

    public InputPanelLayoutSectionBuilder withGap(final Number gap) {
        this.section.setGap(gap);
        return this;
    }

    public InputPanelLayoutSectionBuilder withTitle(final String title) {
        this.section.setTitle(title);
        return this;
    }

    public InputPanelLayoutSectionBuilder withIcon(final String icon) {
        this.section.setIcon(icon);
        return this;
    }

    public InputPanelLayoutSectionBuilder withContent(final InputPanelLayoutField content) {
        // Appends, so fields keep the order of the calls, and the same field added twice appears
        // twice.
        this.section.getContent().add(content);
        return this;
    }

    public InputPanelLayoutSectionBuilder withContents(final List<InputPanelLayoutField> contents) {
        this.section.getContent().addAll(contents);
        return this;
    }

    public InputPanelLayoutSectionBuilder withSection(final InputPanelLayoutSection section) {
        this.section.getSections().add(section);
        return this;
    }

    public InputPanelLayoutSectionBuilder withSections(final List<InputPanelLayoutSection> sections) {
        // A null list throws NullPointerException here because addAll needs a collection to copy
        // from.
        this.section.getSections().addAll(sections);
        return this;
    }

    public InputPanelLayoutSectionBuilder withAbsoluteColumn(final Number column) {
        this.section.setAbsoluteColumn(column);
        return this;
    }

    public InputPanelLayoutSectionBuilder withAbsoluteWidth(final Number width) {
        this.section.setAbsoluteWidth(width);
        return this;
    }

    public InputPanelLayoutSectionBuilder withAbsoluteRow(final Number row) {
        this.section.setAbsoluteRow(row);
        return this;
    }

    public InputPanelLayoutSectionBuilder withAbsoluteHeight(final Number height) {
        this.section.setAbsoluteHeight(height);
        return this;
    }

    public InputPanelLayoutSection build() {
        // Calling build twice returns the same instance, not two independent sections.
        return this.section;
    }
}
