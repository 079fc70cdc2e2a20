/*
 * Fluent builder for an InputPanelLayoutField that takes the id up front and sets the grid
 * placement numbers one by one, leaving any unset number null. It works on the raw
 * InputPanelLayoutField type, so the built object has no cell data type argument. Adding it to a
 * typed list, such as a section's content, therefore goes through an unchecked conversion.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

public class InputPanelLayoutFieldBuilder {
    private InputPanelLayoutField field;

    private InputPanelLayoutFieldBuilder(String id) {
        field = new InputPanelLayoutField(id);
    }

    public static InputPanelLayoutFieldBuilder builder(String id) {
        return new InputPanelLayoutFieldBuilder(id);
    }

    public InputPanelLayoutFieldBuilder withColSpan(Number colSpan) {
        field.setColSpan(colSpan);
        return this;
    }

    public InputPanelLayoutFieldBuilder withColStart(Number colStart) {
        field.setColStart(colStart);
        return this;
    }

    public InputPanelLayoutFieldBuilder withColEnd(Number colEnd) {
        field.setColEnd(colEnd);
        return this;
    }

    public InputPanelLayoutFieldBuilder withRowSpan(Number rowSpan) {
        field.setRowSpan(rowSpan);
        return this;
    }

    public InputPanelLayoutFieldBuilder withRowStart(Number rowStart) {
        field.setRowStart(rowStart);
        return this;
    }

    public InputPanelLayoutFieldBuilder withRowEnd(Number rowEnd) {
        field.setRowEnd(rowEnd);
        return this;
    }

    public InputPanelLayoutField build() {
        return field;
    }
}
