/*
 * Builds a single-column table of the file names in a stream of paths, sorted in Path order.
 */
package com.telbetix.kokos.me.fileservice.builder;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * The table of file names only: one NAME column.
 */
public class PathNamesListTelbetixTableBuilder {

    public static List<TelbetixDataColumn> buildColumns() {
        return List.of(TelbetixDataColumnBuilder.builder().name("NAME").title("Name").visible(true).editable(false).build());
    }

    public static List<TelbetixDataRow> buildRows(Fun fun, Stream<Path> paths, List<TelbetixDataColumn> columns) {
        // The cell is keyed by the first column's name, so callers may rename that column, but
        // columns must hold at least one entry or getFirst throws.
        return paths.sorted().map(path -> TelbetixDataRowBuilder.builder()
                .cell(columns.getFirst().getName(), TelbetixDataCellBuilder.builder().value(path.getFileName().toString()).build())
                .build()).toList();
    }
}
