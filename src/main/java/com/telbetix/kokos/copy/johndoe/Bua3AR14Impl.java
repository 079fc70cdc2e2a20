/*
 * Reads the B£AR14 table once, in the constructor, into a list of rows; checkTable and
 * manageTableRead then scan that list for each call.
 */
package com.telbetix.kokos.copy.johndoe;

import com.telbetix.rpgparser.interpreter.ArrayValue;
import com.telbetix.rpgparser.interpreter.DataDefinition;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the wired tables from the compile-time array {@value #TABLE_ARRAY} of the B£AR14 program:
 * each element is a row of sector (5), element (15), description (30) and standard field (100).
 */
public class Bua3AR14Impl implements Bua3AR14 {
    public static final String TABLE_ARRAY = "AR14TB";
    public static final String EXISTS = "S";
    public static final String NOT_EXISTS = "N";

    private record Row(String sector, String element, String description, String standardField) {
    }

    private final List<Row> rows = new ArrayList<>();

    public Bua3AR14Impl(CompilationUnit compilationUnit) {
        // A program without the array fails at construction with IllegalStateException.
        DataDefinition table = compilationUnit.getDataDefinition(TABLE_ARRAY, () -> {
            throw new IllegalStateException("B£AR14 has no compile-time array " + TABLE_ARRAY);
        });
        ArrayValue array = (ArrayValue) table.getInitialValue();
        for (Value element : array.elements()) {
            String text = element.asString().getValue();
            // Blank elements are skipped, so they never match a sector.
            if (!text.isBlank()) {
                // Fixed offsets: sector 0–5, element 5–20, description 20–50, standard field
                // 50–150; a 12-character row gets its element from characters 5–12 and blank
                // description and standard field.
                rows.add(new Row(field(text, 0, 5), field(text, 5, 20), field(text, 20, 50), field(text, 50, 150)));
            }
        }
    }

    @Override
    public Bua3AR14Result checkTable(String sector) {
        // Stored sectors are trimmed, so a space-padded argument does not match.
        boolean exists = rows.stream().anyMatch(row -> row.sector().equals(sector));
        return new Bua3AR14Result(exists ? EXISTS : NOT_EXISTS, "", "", !exists, false);
    }

    @Override
    public Bua3AR14Result manageTableRead(String sector, String element) {
        String exists = checkTable(sector).tableExists();
        // The first matching row wins; on a miss in35 is on, but tableExists still tells whether
        // the sector exists.
        return rows.stream().filter(row -> row.sector().equals(sector) && row.element().equals(element)).findFirst()
                .map(row -> new Bua3AR14Result(exists, row.description(), row.standardField(), false, false))
                .orElseGet(() -> new Bua3AR14Result(exists, "", "", true, false));
    }

    private static String field(String text, int start, int end) {
        // Clips to the text's length, so a short row gives an empty or shorter field instead of
        // throwing.
        return start >= text.length() ? "" : text.substring(start, Math.min(end, text.length())).trim();
    }
}
