/*
 * Builds a TelbetixDataCell whose data is a TelbetixDataCellDataButton: builder() creates the cell
 * with empty button data, the setters fill the label and icon of that data, and build() sets the
 * shape and returns the same cell.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixCellShapes;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.cell.TelbetixDataCellDataButton;

/**
 * Classe builder specifica per la creazione di una cella {@code TelbetixDataCell}, con tipologia di contenuto {@code TelbetixDataCellDataButton}.
 * @see com.telbetix.kokos.sdk.util.AbstractTelbetixDataCellBuilder
 */
public class TelbetixDataCellButtonBuilder extends AbstractTelbetixDataCellBuilder<TelbetixDataCellButtonBuilder, TelbetixDataCellDataButton> {

    private TelbetixDataCellButtonBuilder() {
        this.instance().setData(new TelbetixDataCellDataButton());
    }

    public static TelbetixDataCellButtonBuilder builder() {
        return new TelbetixDataCellButtonBuilder();
    }

    @Override
    public TelbetixDataCellButtonBuilder self() {
        return this;
    }

    @Override
    public TelbetixDataCell<TelbetixDataCellDataButton> build() {
        // BUTTON replaces any shape set earlier through shape().
        this.instance().setShape(TelbetixCellShapes.BUTTON);
        return this.instance();
    }

    public TelbetixDataCellButtonBuilder buttonLabel(String label) {
        this.instance().getData().setLabel(label);
        return this;
    }

    public TelbetixDataCellButtonBuilder buttonIcon(String buttonIcon) {
        // Sets the icon of the button data, which is separate from the cell icon set by the
        // inherited icon().
        this.instance().getData().setIcon(buttonIcon);
        return this;
    }
}
