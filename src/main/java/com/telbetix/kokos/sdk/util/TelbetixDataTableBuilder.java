/*
 * Fluent builder over a single TelbetixDataTable whose columns, rows and messages start as empty
 * mutable lists. The single-element methods append one item and the list methods append every item
 * of the given list in order, so repeated calls accumulate instead of replacing. build returns
 * that same table instance.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;

import java.util.ArrayList;
import java.util.List;

public class TelbetixDataTableBuilder {

    private final TelbetixDataTable data;

    private TelbetixDataTableBuilder() {
        this.data = new TelbetixDataTable();
        // Non-null lists let the add methods append without checks.
        this.data.setColumns(new ArrayList<>());
        this.data.setRows(new ArrayList<>());
        this.data.setMessages(new ArrayList<>());
    }

    public static TelbetixDataTableBuilder builder() {
        return new TelbetixDataTableBuilder();
    }

    public TelbetixDataTable build() {
        // Returns the table itself; later builder calls still change it.
        return data;
    }

    public TelbetixDataTableBuilder column(TelbetixDataColumn column) {
        this.data.getColumns().add(column);
        return this;
    }

    public TelbetixDataTableBuilder columns(List<TelbetixDataColumn> columns) {
        // Copies the elements into the table's own list, so the caller's list is not stored; a
        // null list throws.
        this.data.getColumns().addAll(columns);
        return this;
    }


    public TelbetixDataTableBuilder row(TelbetixDataRow row) {
        this.data.getRows().add(row);
        return this;
    }

    public TelbetixDataTableBuilder rows(List<TelbetixDataRow> rows) {
        // Rows are added after any already present, keeping their order.
        this.data.getRows().addAll(rows);
        return this;
    }

    public TelbetixDataTableBuilder message(TelbetixMessage message) {
        this.data.getMessages().add(message);
        return this;
    }

    public TelbetixDataTableBuilder messages(List<TelbetixMessage> messages) {
        // Messages accumulate across calls in call order.
        this.data.getMessages().addAll(messages);
        return this;
    }

}
