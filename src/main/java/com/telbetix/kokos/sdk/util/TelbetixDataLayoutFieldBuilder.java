/*
 * Fills a TelbetixDataLayoutField through chained setters for its id and for its column and row
 * span, start and end, then returns it from build().
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataLayoutField;

public class TelbetixDataLayoutFieldBuilder {
    /**
     * Each setter overwrites the earlier value on this one instance, so calling colSpan(2) and
     * then colSpan(3) leaves 3.
     */
    private final TelbetixDataLayoutField field = new TelbetixDataLayoutField();

    private TelbetixDataLayoutFieldBuilder() {}

    public static TelbetixDataLayoutFieldBuilder builder() {
        return new TelbetixDataLayoutFieldBuilder();
    }

    /**
     * The same field is returned on every call, so using the builder after build() alters fields
     * already handed out.
     */
    public TelbetixDataLayoutField build() {
        return field;
    }

    public TelbetixDataLayoutFieldBuilder id(String id) {
        this.field.setId(id);
        return this;
    }

    public TelbetixDataLayoutFieldBuilder colSpan(Number colSpan) {
        this.field.setColSpan(colSpan);
        return this;
    }

    public TelbetixDataLayoutFieldBuilder colStart(Number colStart) {
        this.field.setColStart(colStart);
        return this;
    }

    public TelbetixDataLayoutFieldBuilder colEnd(Number colEnd) {
        this.field.setColEnd(colEnd);
        return this;
    }

    public TelbetixDataLayoutFieldBuilder rowSpan(Number rowSpan) {
        this.field.setRowSpan(rowSpan);
        return this;
    }

    public TelbetixDataLayoutFieldBuilder rowStart(Number rowStart) {
        this.field.setRowStart(rowStart);
        return this;
    }

    public TelbetixDataLayoutFieldBuilder rowEnd(Number rowEnd) {
        this.field.setRowEnd(rowEnd);
        return this;
    }
}
