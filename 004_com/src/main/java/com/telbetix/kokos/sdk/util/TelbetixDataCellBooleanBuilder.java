/*
 * Builds a TelbetixDataCell whose data is a TelbetixDataCellDataBoolean: builder() creates the
 * cell with empty boolean data, the inherited and boolean setters fill it, and build() fixes the
 * shape and returns it.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixCellShapes;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.cell.TelbetixDataCellDataBoolean;

/**
 * Classe builder specifica per la creazione di una cella {@code TelbetixDataCell}, con tipologia di contenuto {@code TelbetixDataCellDataBoolean}.
 * @see com.telbetix.kokos.sdk.util.AbstractTelbetixDataCellBuilder
 */
public class TelbetixDataCellBooleanBuilder extends AbstractTelbetixDataCellBuilder<TelbetixDataCellBooleanBuilder, TelbetixDataCellDataBoolean> {

    private TelbetixDataCellBooleanBuilder() {
        this.instance().setData(new TelbetixDataCellDataBoolean());
    }

    public static TelbetixDataCellBooleanBuilder builder() {
        return new TelbetixDataCellBooleanBuilder();
    }

    @Override
    public TelbetixDataCellBooleanBuilder self() {
        return this;
    }

    @Override
    public TelbetixDataCell<TelbetixDataCellDataBoolean> build() {
        // The shape is forced to CHECKBOX at build time, so any shape() call made earlier is
        // overwritten.
        this.instance().setShape(TelbetixCellShapes.CHECKBOX);
        return instance();
    }

    public TelbetixDataCellBooleanBuilder booleanValue(boolean booleanValue) {
        // Relies on the constructor having set the data object.
        this.instance().getData().setChecked(booleanValue);
        return this;
    }
}
