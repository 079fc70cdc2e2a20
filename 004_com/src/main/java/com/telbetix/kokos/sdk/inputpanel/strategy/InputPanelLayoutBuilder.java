/*
 * Fluent builder for an InputPanelLayout that starts with horizontal false and no sections.
 * Sections are appended in call order, and build returns the same object the builder keeps
 * changing.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import java.util.List;

public class InputPanelLayoutBuilder {
    private InputPanelLayout layout;

    private InputPanelLayoutBuilder() {
        layout = new InputPanelLayout();
        layout.setHorizontal(false);
    }

    public static InputPanelLayoutBuilder builder() {
        return new InputPanelLayoutBuilder();
    }

    public InputPanelLayoutBuilder horizontal() {
        layout.setHorizontal(true);
        return this;
    }

    public InputPanelLayoutBuilder withSection(InputPanelLayoutSection section) {
        layout.getSections().add(section);
        return this;
    }

    public InputPanelLayoutBuilder withSections(List<InputPanelLayoutSection> sections) {
        layout.getSections().addAll(sections);
        return this;
    }

    public InputPanelLayout build() {
        return layout;
    }
}
