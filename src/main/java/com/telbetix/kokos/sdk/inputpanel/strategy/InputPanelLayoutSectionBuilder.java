/*
 * Fluent builder for one InputPanelLayoutSection. Each call sets a property or appends to a list
 * on the section created in the constructor, and build returns that same section. Content fields
 * and child sections are appended in call order, so the order of withContent and withSection calls
 * is the order stored. withLayoutAttributes replaces the attribute list, unlike the append
 * methods. horizontal and withTabs only switch settings on; the builder offers no way back.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSectionType;

import java.util.List;

public class InputPanelLayoutSectionBuilder {

    private final InputPanelLayoutSection section;

    private InputPanelLayoutSectionBuilder() {
        section = new InputPanelLayoutSection();
        // Already false for a new boolean field; set here to make the default explicit.
        section.setHorizontal(false);
    }

    public static InputPanelLayoutSectionBuilder builder() {
        return new InputPanelLayoutSectionBuilder();
    }

    public InputPanelLayoutSectionBuilder withId(String id) {
        section.setId(id);
        return this;
    }

    /**
     * Replaces the empty list the section created, storing the caller's list itself.
     */
    public InputPanelLayoutSectionBuilder withLayoutAttributes(List<String> layoutAttributes) {
        section.setLayoutAttributes(layoutAttributes);
        return this;
    }

    public InputPanelLayoutSectionBuilder withDim(String dim) {
        section.setDim(dim);
        return this;
    }

    public InputPanelLayoutSectionBuilder horizontal() {
        section.setHorizontal(true);
        return this;
    }

    /**
     * Sets TAB on this section only; child sections keep their own value.
     */
    public InputPanelLayoutSectionBuilder withTabs() {
        section.setSectionsType(TelbetixLayoutSectionType.TAB);
        return this;
    }

    @Deprecated
    public InputPanelLayoutSectionBuilder withGridCols(Number gridCols) {
        section.setGridCols(gridCols);
        return this;
    }

    @Deprecated
    public InputPanelLayoutSectionBuilder withGridRows(Number gridRows) {
        section.setGridRows(gridRows);
        return this;
    }

    @Deprecated
    public InputPanelLayoutSectionBuilder withGap(Number gap) {
        section.setGap(gap);
        return this;
    }

    public InputPanelLayoutSectionBuilder withTitle(String title) {
        section.setTitle(title);
        return this;
    }

    public InputPanelLayoutSectionBuilder withIcon(String tabIcon) {
        section.setIcon(tabIcon);
        return this;
    }

    public InputPanelLayoutSectionBuilder withContent(InputPanelLayoutField field) {
        section.getContent().add(field);
        return this;
    }

    public InputPanelLayoutSectionBuilder withContents(List<InputPanelLayoutField> fields) {
        section.getContent().addAll(fields);
        return this;
    }

    /**
     * Adds a nested section. Building a tree means building inner sections first and passing them
     * here; for example, a tab section with two children needs two inner builds and two
     * withSection calls.
     */
    public InputPanelLayoutSectionBuilder withSection(InputPanelLayoutSection subSection) {
        section.getSections().add(subSection);
        return this;
    }

    public InputPanelLayoutSectionBuilder withSections(List<InputPanelLayoutSection> subSections) {
        section.getSections().addAll(subSections);
        return this;
    }

    public InputPanelLayoutSectionBuilder withAbsoluteColumn(Number column) {
        section.setAbsoluteColumn(column);
        return this;
    }

    public InputPanelLayoutSectionBuilder withAbsoluteWidth(Number width) {
        section.setAbsoluteWidth(width);
        return this;
    }

    public InputPanelLayoutSectionBuilder withAbsoluteRow(Number row) {
        section.setAbsoluteRow(row);
        return this;
    }

    public InputPanelLayoutSectionBuilder withAbsoluteHeight(Number height) {
        section.setAbsoluteHeight(height);
        return this;
    }

    public InputPanelLayoutSection build() {
        return section;
    }
}
