/*
 * Assembles a TelbetixTable the same way the dataset builder does: the constructor gives it empty
 * column, row and message lists, the chained methods append one item or one list at a time, and
 * build() returns the held table.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixRow;
import com.telbetix.kokos.sdk.model.data.TelbetixTable;

import java.util.ArrayList;
import java.util.List;

public class TelbetixTableBuilder {
    private final TelbetixTable table = new TelbetixTable();

    /**
     * The lists are set before any append call so the methods below have lists to add to.
     */
    private TelbetixTableBuilder() {
        table.setColumns(new ArrayList<>());
        table.setRows(new ArrayList<>());
        table.setMessages(new ArrayList<>());
    }

    public static TelbetixTableBuilder builder() {
        return new TelbetixTableBuilder();
    }

    /**
     * Returns the live table, not a copy, so rows added after build() still show up in it.
     */
    public TelbetixTable build() {
        return table;
    }

    public TelbetixTableBuilder column(TelbetixColumn column) {
        table.getColumns().add(column);
        return this;
    }

    public TelbetixTableBuilder columns(List<TelbetixColumn> columns) {
        table.getColumns().addAll(columns);
        return this;
    }

    public TelbetixTableBuilder row(TelbetixRow row) {
        table.getRows().add(row);
        return this;
    }

    public TelbetixTableBuilder rows(List<TelbetixRow> rows) {
        table.getRows().addAll(rows);
        return this;
    }

    public TelbetixTableBuilder message(TelbetixMessage message) {
        table.getMessages().add(message);
        return this;
    }

    public TelbetixTableBuilder messages(List<TelbetixMessage> messages) {
        table.getMessages().addAll(messages);
        return this;
    }
}
