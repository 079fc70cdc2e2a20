/*
 * Assembles a TelbetixDataDataset by fluent chaining: builder() makes a fresh instance, column,
 * row and message calls (one item or a list) append to its three lists, and build() hands back
 * that same dataset. Each call returns this, so calls can come in any order, and within each list
 * the elements keep the order they were added in.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataDataset;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;

import java.util.ArrayList;
import java.util.List;

public class TelbetixDataDatasetBuilder {
    private final TelbetixDataDataset data = new TelbetixDataDataset();

    /**
     * Empty lists are set first, before any append call, so the column, row and message methods
     * below have lists to add to.
     */
    private TelbetixDataDatasetBuilder() {
        data.setColumns(new ArrayList<>());
        data.setRows(new ArrayList<>());
        data.setMessages(new ArrayList<>());
    }

    public static TelbetixDataDatasetBuilder builder() {
        return new TelbetixDataDatasetBuilder();
    }

    /**
     * Returns the held instance, not a copy, so later calls on this builder still change a dataset
     * already handed out.
     */
    public TelbetixDataDataset build() {
        return data;
    }

    public TelbetixDataDatasetBuilder column(TelbetixDataColumn column) {
        data.getColumns().add(column);
        return this;
    }

    public TelbetixDataDatasetBuilder columns(List<TelbetixDataColumn> columns) {
        data.getColumns().addAll(columns);
        return this;
    }

    public TelbetixDataDatasetBuilder row(TelbetixDataRow row) {
        data.getRows().add(row);
        return this;
    }

    public TelbetixDataDatasetBuilder rows(List<TelbetixDataRow> rows) {
        data.getRows().addAll(rows);
        return this;
    }

    public TelbetixDataDatasetBuilder message(TelbetixMessage message) {
        data.getMessages().add(message);
        return this;
    }

    public TelbetixDataDatasetBuilder messages(List<TelbetixMessage> messages) {
        data.getMessages().addAll(messages);
        return this;
    }
}
