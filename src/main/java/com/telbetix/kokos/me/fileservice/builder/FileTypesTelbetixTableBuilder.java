/*
 * Counts the paths of a stream by extension and turns each count into a TYPE and FILES row; the
 * stream is consumed here, and closing it is left to the caller.
 */
package com.telbetix.kokos.me.fileservice.builder;

import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The table of the file types in a folder: one row per extension (upper case, "" for none) with
 * the number of files of that type.
 */
public class FileTypesTelbetixTableBuilder {

    public static List<TelbetixDataColumn> buildColumns() {
        return List.of(
                TelbetixDataColumnBuilder.builder().name("TYPE").title("Type").visible(true).editable(false).build(),
                TelbetixDataColumnBuilder.builder().name("FILES").title("Files").visible(true).editable(false).build());
    }

    public static List<TelbetixDataRow> buildRows(Stream<Path> paths) {
        // The TreeMap sorts the rows by type, so "" comes first: for a.txt, b.TXT and c the rows
        // are ("", 1) and ("TXT", 2).
        Map<String, Long> types = paths.collect(Collectors.groupingBy(FileTypesTelbetixTableBuilder::type, TreeMap::new, Collectors.counting()));
        return types.entrySet().stream().map(type -> TelbetixDataRowBuilder.builder()
                .cell("TYPE", TelbetixDataCellBuilder.builder().value(type.getKey()).build())
                .cell("FILES", TelbetixDataCellBuilder.builder().value(String.valueOf(type.getValue())).build())
                .build()).toList();
    }

    private static String type(Path path) {
        String name = path.getFileName().toString();
        // Only the last dot counts: archive.tar.gz gives GZ, .bashrc gives BASHRC, and a name
        // ending in a dot gives "" just like a name with no dot.
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toUpperCase(Locale.ROOT);
    }
}
