/*
 * Fluent builder over a single TelbetixDataRow whose cells live in a LinkedHashMap, so they keep
 * the order in which they were first added. Putting a name that is already present replaces its
 * cell but keeps its original position.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;

import java.util.LinkedHashMap;

public class TelbetixDataRowBuilder {

    private final TelbetixDataRow row;

    private TelbetixDataRowBuilder() {
        this.row = new TelbetixDataRow();
        // A LinkedHashMap keeps the cell order that is later serialized.
        this.row.setCells(new LinkedHashMap<>());
    }

    public static TelbetixDataRowBuilder builder() {
        return new TelbetixDataRowBuilder();
    }

    public TelbetixDataRow build() {
        // Returns the row itself, not a copy.
        return row;
    }

    public TelbetixDataRowBuilder cell(String name, TelbetixDataCell cell) {
        this.row.getCells().put(name, cell);
        return this;
    }

    public TelbetixDataRowBuilder cells(String name, LinkedHashMap<String, TelbetixDataCell> cells) {
        // Copies every entry into the row's map; entries whose names already exist overwrite those
        // cells.
        this.row.getCells().putAll(cells);
        return this;
    }

    public TelbetixDataRowBuilder layout(TelbetixLayout layout) {
        this.row.setLayout(layout);
        return this;
    }

    public TelbetixDataRowBuilder cells(LinkedHashMap<String, TelbetixDataCell> cells) {
        // The same merge as above; the argument map is copied, not stored.
        this.row.getCells().putAll(cells);
        return this;
    }

    public TelbetixDataRowBuilder rowId(String rowId) {
        this.row.setRowId(rowId);
        return this;
    }
}
