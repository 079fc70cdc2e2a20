package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;

/**
 * Classe builder utilizzata per la creazione di una colonna di un pannello definito con layout tabellare.
 */
public class TelbetixDataColumnBuilder {
    /**
     * There is one column per builder. build returns this same object, so later setter calls still
     * change it.
     */
    private final TelbetixDataColumn column = new TelbetixDataColumn();

    private TelbetixDataColumnBuilder() {
    }

    public static TelbetixDataColumnBuilder builder() {
        return new TelbetixDataColumnBuilder();
    }

    /**
     * No setter is required. Values never set keep whatever TelbetixDataColumn starts with.
     */
    public TelbetixDataColumn build() {
        return this.column;
    }

    public TelbetixDataColumnBuilder name(String name) {
        this.column.setName(name);
        return this;
    }

    public TelbetixDataColumnBuilder title(String title) {
        this.column.setTitle(title);
        return this;
    }

    public TelbetixDataColumnBuilder visible(boolean visible) {
        this.column.setVisible(visible);
        return this;
    }

    public TelbetixDataColumnBuilder editable(boolean editable) {
        this.column.setEditable(editable);
        return this;
    }

    public TelbetixDataColumnBuilder fill(String fill) {
        this.column.setFill(fill);
        return this;
    }
}
