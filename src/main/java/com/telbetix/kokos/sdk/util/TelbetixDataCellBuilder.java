package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;

/**
 * Classe builder sviluppata per la creazione di una cella {@code TelbetixDataCell} generica.<br>
 * L'implementazione è stata fatta senza definire classi appositamente dedicate al particolare contenuto del campo da rappresentare nella data cell.
 * @see com.telbetix.kokos.sdk.util.AbstractTelbetixDataCellBuilder
 */
public class TelbetixDataCellBuilder extends AbstractTelbetixDataCellBuilder<TelbetixDataCellBuilder> {

    /**
     * Unlike the typed builders, no data is set and build leaves the shape as given, so both stay
     * whatever the caller sets.
     */
    public static TelbetixDataCellBuilder builder() {
        return new TelbetixDataCellBuilder();
    }

    @Override
    public TelbetixDataCellBuilder self() {
        return this;
    }

    @Override
    public TelbetixDataCell build() {
        return this.instance();
    }
}
