package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixCell;
import com.telbetix.kokos.sdk.model.data.TelbetixRow;

import java.util.HashMap;

@Deprecated
public class TelbetixRowBuilder {
    private final TelbetixRow row;

    private TelbetixRowBuilder() {
        row = new TelbetixRow();
        row.setFields( new HashMap<>() );
    }

    // Metodo statico per iniziare la creazione del builder
    public static TelbetixRowBuilder builder() {
        return new TelbetixRowBuilder();
    }

    public TelbetixRow build() {
        return row;
    }

    // Metodo per aggiungere un TelbetixCell al TelbetixRow
    public TelbetixRowBuilder field(TelbetixCell cell) {
        // Cells are keyed by name, so a later cell with the same name replaces the earlier one.
        // The HashMap keeps no insertion order.
        row.getFields().put( cell.getName(), cell);
        return this;
    }
}
