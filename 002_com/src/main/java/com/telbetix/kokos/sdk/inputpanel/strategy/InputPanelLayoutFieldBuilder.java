package com.telbetix.kokos.sdk.inputpanel.strategy;

/**
 * Builder of {@link InputPanelLayoutField}.
 * An {@link InputPanelLayoutField} represents the layout configuration
 * that may change the cell dimension of the related field.
 */
public class InputPanelLayoutFieldBuilder {

    /**
     * Single instance returned by build, so the builder must not be reused for another field.
     */
    private InputPanelLayoutField field;

    private InputPanelLayoutFieldBuilder(final String id) {
        this.field = new InputPanelLayoutField(id);
    }

    /**
     * Create an instance of {@link InputPanelLayoutFieldBuilder}.
     * @param id a {@link String} representing the id of the target {@link InputPanelField}.
     * @return a {@link InputPanelLayoutFieldBuilder} instance.
     */
    public static InputPanelLayoutFieldBuilder builder(final String id) {
        return new InputPanelLayoutFieldBuilder(id);
    }

    /**
     * Set the column span; setting start and end as well is not checked for consistency.
     */
    public InputPanelLayoutFieldBuilder withColSpan(final Number colSpan) {
        this.field.setColSpan(colSpan);
        return this;
    }

    public InputPanelLayoutFieldBuilder withColStart(final Number colStart) {
        this.field.setColStart(colStart);
        return this;
    }

    public InputPanelLayoutFieldBuilder withColEnd(final Number colEnd) {
        this.field.setColEnd(colEnd);
        return this;
    }

    public InputPanelLayoutFieldBuilder withRowSpan(final Number rowSpan) {
        this.field.setRowSpan(rowSpan);
        return this;
    }

    public InputPanelLayoutFieldBuilder withRowStart(final Number rowStart) {
        this.field.setRowStart(rowStart);
        return this;
    }

    public InputPanelLayoutFieldBuilder withRowEnd(final Number rowEnd) {
        this.field.setRowEnd(rowEnd);
        return this;
    }

    /**
     * Absolute column, used when the layout is absolute.
     */
    public InputPanelLayoutFieldBuilder withAbsoluteColumn(final Number column) {
        this.field.setAbsoluteColumn(column);
        return this;
    }

    public InputPanelLayoutFieldBuilder withAbsoluteRow(final Number row) {
        this.field.setAbsoluteRow(row);
        return this;
    }

    /**
     * Absolute length, used when the layout is absolute.
     */
    public InputPanelLayoutFieldBuilder withAbsoluteLength(final Number length) {
        this.field.setAbsoluteLength(length);
        return this;
    }

    /**
     * Build the {@link InputPanelLayoutField}.
     * @return a {@link InputPanelLayoutField} instance.
     */
    public InputPanelLayoutField build() {
        // Returns the builder's own instance, not a copy.
        return this.field;
    }
}
