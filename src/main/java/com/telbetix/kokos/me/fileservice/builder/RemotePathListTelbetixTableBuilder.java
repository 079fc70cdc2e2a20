/*
 * Builds the fixed four-column table of a shared folder listing: rows come sorted in Path order,
 * the PATH cell is tagged J8 DIR or FILE, and size and date reuse PathListTelbetixTableBuilder's
 * helpers.
 */
package com.telbetix.kokos.me.fileservice.builder;

import com.telbetix.kokos.me.fileservice.model.TelbetixPathObject;
import com.telbetix.kokos.me.fileservice.util.PathUtils;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * The table of a shared folder listing: one row per entry, its code a J8 DIR or FILE object under
 * the listed folder, with its size and last change.
 */
public class RemotePathListTelbetixTableBuilder {

    /**
     * Unlike the local listing, SIZE and DATE are always present, with no detail switch.
     */
    public static List<TelbetixDataColumn> buildColumns() {
        return List.of(
                TelbetixDataColumnBuilder.builder().name("NAME").title("Name").visible(true).editable(false).build(),
                TelbetixDataColumnBuilder.builder().name("PATH").title("Path").visible(true).editable(false).build(),
                TelbetixDataColumnBuilder.builder().name("SIZE").title("Size").visible(true).editable(false).build(),
                TelbetixDataColumnBuilder.builder().name("DATE").title("Last modified").visible(true).editable(false).build());
    }

    public static List<TelbetixDataRow> buildRows(Fun fun, Stream<Path> paths, List<TelbetixDataColumn> columns,
            TelbetixPathObject folder) {
        // Each row writes all four cells under literal names that must match buildColumns; a
        // folder shows size 0, an I/O error on any path stops the whole listing as
        // UncheckedIOException, and the stream is consumed but not closed.
        return paths.sorted().map(path -> TelbetixDataRowBuilder.builder()
                .cell("NAME", TelbetixDataCellBuilder.builder().value(path.getFileName().toString()).build())
                .cell("PATH", TelbetixDataCellBuilder.builder().value(PathUtils.getTelbetixCode(folder, path))
                        .obj("J8", Files.isDirectory(path) ? "DIR" : "FILE").build())
                .cell("SIZE", TelbetixDataCellBuilder.builder().value(String.valueOf(PathListTelbetixTableBuilder.size(path))).build())
                .cell("DATE", TelbetixDataCellBuilder.builder().value(PathListTelbetixTableBuilder.lastModified(path)).build())
                .build()).toList();
    }
}
