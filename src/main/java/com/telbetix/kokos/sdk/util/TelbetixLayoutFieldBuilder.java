/*
 * Fluent builder that sets grid and absolute position values on a single TelbetixLayoutField
 * created in the private constructor. Each setter method writes one property and returns the
 * builder, so calls can be chained. build returns that same instance rather than a copy. Calling
 * setters after build, or calling build again, therefore changes and returns the object already
 * handed out.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixLayoutField;

import java.util.List;

public class TelbetixLayoutFieldBuilder {

    private final TelbetixLayoutField field;
    /**
     * The constructor is private, so instances come only from builder(), which always starts from
     * a fresh field.
     */
    private TelbetixLayoutFieldBuilder() {
        field = new TelbetixLayoutField();
    }

    public static TelbetixLayoutFieldBuilder builder() {
        return new TelbetixLayoutFieldBuilder();
    }

    /**
     * No validation happens here, so properties that were never set keep whatever the
     * TelbetixLayoutField constructor gave them.
     */
    public TelbetixLayoutField build() {
        return field;
    }

    public TelbetixLayoutFieldBuilder id(String id) {
        field.setId(id);
        return this;
    }

    public TelbetixLayoutFieldBuilder colSpan(Number colSpan) {
        field.setColSpan(colSpan);
        return this;
    }

    public TelbetixLayoutFieldBuilder colStart(Number colStart) {
        field.setColStart(colStart);
        return this;
    }

    public TelbetixLayoutFieldBuilder colEnd(Number colEnd) {
        field.setColEnd(colEnd);
        return this;
    }

    public TelbetixLayoutFieldBuilder rowSpan(Number rowSpan) {
        field.setRowSpan(rowSpan);
        return this;
    }

    public TelbetixLayoutFieldBuilder rowStart(Number rowStart) {
        field.setRowStart(rowStart);
        return this;
    }

    public TelbetixLayoutFieldBuilder rowEnd(Number rowEnd) {
        field.setRowEnd(rowEnd);
        return this;
    }

    public TelbetixLayoutFieldBuilder absoluteColumn(Number column) {
        field.setAbsoluteColumn(column);
        return this;
    }

    public TelbetixLayoutFieldBuilder absoluteRow(Number row) {
        field.setAbsoluteRow(row);
        return this;
    }

    public TelbetixLayoutFieldBuilder absoluteLength(Number length) {
        field.setAbsoluteLength(length);
        return this;
    }

    /**
     * Stores the caller's list reference as passed, with no copy made here.
     */
    public TelbetixLayoutFieldBuilder layoutAttributes(List<String> layoutAttributes) {
        field.setLayoutAttributes(layoutAttributes);
        return this;
    }
}
