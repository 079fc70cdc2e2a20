/*
 * Fluent builder for an InputPanelLayoutSection. The section is created along with the builder and
 * starts with horizontal false and empty lists. Each with method sets a property or appends to the
 * content or child section lists in call order. build hands back that same instance, so a second
 * build call or further method calls after build affect the section already returned.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import com.telbetix.kokos.sdk.model.data.cell.TelbetixDataCellData;

import java.util.List;

public class InputPanelLayoutSectionBuilder {

    /**
     * Final, so the builder always works on the one section it created.
     */
    private final InputPanelLayoutSection section = new InputPanelLayoutSection();

    private InputPanelLayoutSectionBuilder() {
        section.setHorizontal(false);
    }

    public static InputPanelLayoutSectionBuilder builder() {
        return new InputPanelLayoutSectionBuilder();
    }

    public InputPanelLayoutSectionBuilder withId(String id) {
        section.setId(id);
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

    public InputPanelLayoutSectionBuilder withGridCols(Number gridCols) {
        section.setGridCols(gridCols);
        return this;
    }

    public InputPanelLayoutSectionBuilder withGridRows(Number gridRows) {
        section.setGridRows(gridRows);
        return this;
    }

    public InputPanelLayoutSectionBuilder withGap(Number gap) {
        section.setGap(gap);
        return this;
    }

    public InputPanelLayoutSectionBuilder withTitle(String title) {
        section.setTitle(title);
        return this;
    }

    /**
     * Appends instead of replacing, so repeated calls add fields in order.
     */
    public InputPanelLayoutSectionBuilder withContent(InputPanelLayoutField<? extends TelbetixDataCellData> content) {
        section.getContent().add(content);
        return this;
    }

    public InputPanelLayoutSectionBuilder withContents(
            List<InputPanelLayoutField<? extends TelbetixDataCellData>> contents) {
        section.getContent().addAll(contents);
        return this;
    }

    /**
     * The parameter has the same name as the field, so this.section is needed to reach the
     * builder's own section. Without it, the child would be added to its own list of sections.
     */
    public InputPanelLayoutSectionBuilder withSection(InputPanelLayoutSection section) {
        this.section.getSections().add(section);
        return this;
    }

    public InputPanelLayoutSectionBuilder withSections(List<InputPanelLayoutSection> sections) {
        section.getSections().addAll(sections);
        return this;
    }

    public InputPanelLayoutSection build() {
        return section;
    }
}
