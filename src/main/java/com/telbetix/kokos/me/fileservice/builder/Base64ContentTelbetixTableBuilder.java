/*
 * Builds the columns and the single row that return a file's bytes as Base64 text. buildColumns
 * takes detail as a flag while buildRows reads it from the FUN through FunUtils.isLisTypeDet, so
 * callers must pass a flag that agrees with the FUN or the cells won't match the columns.
 */
package com.telbetix.kokos.me.fileservice.builder;

import com.telbetix.kokos.me.fileservice.model.TelbetixPathObject;
import com.telbetix.kokos.me.fileservice.util.FunUtils;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The one-row table of a file's content in Base64, with its name; with detail, also its size and
 * last change.
 */
public class Base64ContentTelbetixTableBuilder {

    public static List<TelbetixDataColumn> buildColumns(boolean detail) {
        List<TelbetixDataColumn> columns = new ArrayList<>();
        columns.add(TelbetixDataColumnBuilder.builder().name("NAME").title("Name").visible(true).editable(false).build());
        columns.add(TelbetixDataColumnBuilder.builder().name("CONTENT").title("Content").visible(true).editable(false).build());
        if (detail) {
            columns.add(TelbetixDataColumnBuilder.builder().name("SIZE").title("Size").visible(true).editable(false).build());
            columns.add(TelbetixDataColumnBuilder.builder().name("DATE").title("Last modified").visible(true).editable(false).build());
        }
        return columns;
    }

    public static List<TelbetixDataRow> buildRows(Fun fun, Path path, TelbetixPathObject file) throws Exception {
        // The whole file is read into memory before encoding, e.g. the 3 bytes "abc" become
        // "YWJj", and a folder path makes Files.readAllBytes throw; the NAME cell holds only the
        // file name, tagged as a J1 PATHFILE object.
        TelbetixDataRowBuilder row = TelbetixDataRowBuilder.builder()
                .cell("NAME", TelbetixDataCellBuilder.builder().value(path.getFileName().toString())
                        .obj("J1", "PATHFILE").build())
                .cell("CONTENT", TelbetixDataCellBuilder.builder().value(Base64.getEncoder().encodeToString(Files.readAllBytes(path))).build());
        // Size and date reuse PathListTelbetixTableBuilder's helpers, so I/O errors surface as
        // UncheckedIOException and the date is an ISO-8601 instant string.
        if (FunUtils.isLisTypeDet(fun)) {
            row.cell("SIZE", TelbetixDataCellBuilder.builder().value(String.valueOf(PathListTelbetixTableBuilder.size(path))).build())
                    .cell("DATE", TelbetixDataCellBuilder.builder().value(PathListTelbetixTableBuilder.lastModified(path)).build());
        }
        // List.of gives an unmodifiable one-row list.
        return List.of(row.build());
    }
}
