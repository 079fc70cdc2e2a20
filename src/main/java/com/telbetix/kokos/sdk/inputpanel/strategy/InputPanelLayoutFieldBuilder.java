/*
 * Fluent builder for an InputPanelLayoutField created with the given field id. Each with call sets
 * one property and returns the builder, and build returns that same field instance. The deprecated
 * methods set the grid span and start and end values and carry the annotation so callers get a
 * warning. The absolute column, row and length setters are the non-deprecated way to position a
 * field.
 */
package com.telbetix.kokos.sdk.inputpanel.strategy;

import java.util.List;

public class InputPanelLayoutFieldBuilder {

    private InputPanelLayoutField field;

    private InputPanelLayoutFieldBuilder(String fieldId) {
        field = new InputPanelLayoutField(fieldId);
    }

    public static InputPanelLayoutFieldBuilder builder(String fieldId) {
        return new InputPanelLayoutFieldBuilder(fieldId);
    }

    /**
     * Stores the given list itself, so later changes the caller makes to that list are visible in
     * the field.
     */
    public InputPanelLayoutFieldBuilder withLayoutAttributes(List<String> layoutAttributes) {
        field.setLayoutAttributes(layoutAttributes);
        return this;
    }

    @Deprecated
    public InputPanelLayoutFieldBuilder withColSpan(Number colSpan) {
        field.setColSpan(colSpan);
        return this;
    }

    @Deprecated
    public InputPanelLayoutFieldBuilder withColStart(Number colStart) {
        field.setColStart(colStart);
        return this;
    }

    @Deprecated
    public InputPanelLayoutFieldBuilder withColEnd(Number colEnd) {
        field.setColEnd(colEnd);
        return this;
    }

    @Deprecated
    public InputPanelLayoutFieldBuilder withRowSpan(Number rowSpan) {
        field.setRowSpan(rowSpan);
        return this;
    }

    @Deprecated
    public InputPanelLayoutFieldBuilder withRowStart(Number rowStart) {
        field.setRowStart(rowStart);
        return this;
    }

    @Deprecated
    public InputPanelLayoutFieldBuilder withRowEnd(Number rowEnd) {
        field.setRowEnd(rowEnd);
        return this;
    }

    /**
     * Any Number is accepted, with no range check.
     */
    public InputPanelLayoutFieldBuilder withAbsoluteColumn(Number column) {
        field.setAbsoluteColumn(column);
        return this;
    }

    public InputPanelLayoutFieldBuilder withAbsoluteRow(Number row) {
        field.setAbsoluteRow(row);
        return this;
    }

    public InputPanelLayoutFieldBuilder withAbsoluteLength(Number length) {
        field.setAbsoluteLength(length);
        return this;
    }

    public InputPanelLayoutField build() {
        return field;
    }
}
