/*
 * Builds the columns and rows of a local folder listing. buildRows sorts the paths and fills one
 * cell per requested column in each row, so the columns passed in decide which values are read
 * from disk. The size and date helpers are package-visible and shared with the Base64 and
 * shared-folder builders.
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

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The table of a local folder listing: one row per entry, its code a J1 PATHDIR or PATHFILE
 * object under the listed folder; with detail, also its size and last change.
 */
public class PathListTelbetixTableBuilder {

    public static List<TelbetixDataColumn> buildColumns(boolean detail) {
        List<TelbetixDataColumn> columns = new ArrayList<>();
        columns.add(TelbetixDataColumnBuilder.builder().name("NAME").title("Name").visible(true).editable(false).build());
        columns.add(TelbetixDataColumnBuilder.builder().name("PATH").title("Path").visible(true).editable(false).build());
        if (detail) {
            columns.add(TelbetixDataColumnBuilder.builder().name("SIZE").title("Size").visible(true).editable(false).build());
            columns.add(TelbetixDataColumnBuilder.builder().name("DATE").title("Last modified").visible(true).editable(false).build());
        }
        return columns;
    }

    public static List<TelbetixDataRow> buildRows(Fun fun, Stream<Path> paths, List<TelbetixDataColumn> columns,
            TelbetixPathObject folder) {
        // Paths sort by Path's natural order, which compares their strings by the platform's
        // rules; the stream is consumed but not closed here.
        return paths.sorted().map(path -> buildRow(path, columns, folder)).toList();
    }

    private static TelbetixDataRow buildRow(Path path, List<TelbetixDataColumn> columns, TelbetixPathObject folder) {
        TelbetixDataRowBuilder row = TelbetixDataRowBuilder.builder();
        // Checked once per row, but only the PATH cell carries the resulting object.
        String objP = Files.isDirectory(path) ? "PATHDIR" : "PATHFILE";
        for (TelbetixDataColumn column : columns) {
            String value = switch (column.getName()) {
                case "NAME" -> path.getFileName().toString();
                case "PATH" -> PathUtils.getTelbetixCode(folder, path);
                case "SIZE" -> String.valueOf(size(path));
                // Any column name other than NAME, PATH or SIZE gets the last-change time, so DATE
                // is served by this branch.
                default -> lastModified(path);
            };
            TelbetixDataCellBuilder cell = TelbetixDataCellBuilder.builder().value(value);
            if ("PATH".equals(column.getName())) {
                cell.obj("J1", objP);
            }
            row.cell(column.getName(), cell.build());
        }
        return row.build();
    }

    static long size(Path path) {
        try {
            // A folder reports 0 rather than the total of its contents; the checked IOException is
            // wrapped because these helpers run inside stream lambdas.
            return Files.isDirectory(path) ? 0 : Files.size(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String lastModified(Path path) {
        try {
            // Instant.toString gives an ISO-8601 UTC string; I/O errors are wrapped unchecked for
            // the same reason as in size.
            return Files.getLastModifiedTime(path).toInstant().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
