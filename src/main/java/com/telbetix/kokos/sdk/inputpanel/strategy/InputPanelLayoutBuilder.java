/*
 * Fluent builder for InputPanelLayout that starts both flags false and turns each on with a
 * no-argument call; no call turns them back off. Sections are appended in call order to the
 * layout's own list, and build returns the layout itself.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSectionType;

import java.util.List;

public class InputPanelLayoutBuilder {

    private InputPanelLayout layout;

    private InputPanelLayoutBuilder() {
        layout = new InputPanelLayout();
        // Already false by default for boolean fields; set here explicitly.
        layout.setHorizontal(false);
        layout.setAbsolute(false);
    }

    public static InputPanelLayoutBuilder builder() {
        return new InputPanelLayoutBuilder();
    }

    public InputPanelLayoutBuilder horizontal() {
        layout.setHorizontal(true);
        return this;
    }

    public InputPanelLayoutBuilder absolute() {
        layout.setAbsolute(true);
        return this;
    }

    public InputPanelLayoutBuilder withTabs() {
        layout.setSectionsType(TelbetixLayoutSectionType.TAB);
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
