/*
 * Fills one TelbetixDataLayoutField through chained setters: builder() is the only way to get an
 * instance, each setter writes one property of the same field and returns the builder, and build()
 * hands that field back.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataLayoutField;
import com.telbetix.kokos.sdk.model.data.cell.TelbetixDataCellData;

/**
 * Classe builder utilizzata per la definizione di uno specifico campo {@code TelbetixDataLayoutField}.
 * @see com.telbetix.kokos.sdk.model.data.TelbetixDataLayoutField
 */
public class TelbetixDataLayoutFieldBuilder {
    /**
     * One field per builder; build() returns this object rather than a new one, so setters called
     * after build() still change it.
     */
    private final TelbetixDataLayoutField<? extends TelbetixDataCellData> field = new TelbetixDataLayoutField<>();

    private TelbetixDataLayoutFieldBuilder() {
    }

    public static TelbetixDataLayoutFieldBuilder builder() {
        return new TelbetixDataLayoutFieldBuilder();
    }

    public TelbetixDataLayoutField<? extends TelbetixDataCellData> build() {
        return this.field;
    }

    public TelbetixDataLayoutFieldBuilder id(String id) {
        this.field.setId(id);
        return this;
    }
    
    /**
     * Position values are passed on as any Number and are not checked against each other, so span,
     * start and end may disagree.
     */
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
