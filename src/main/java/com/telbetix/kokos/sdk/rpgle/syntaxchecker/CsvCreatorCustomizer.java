/*
 * Hooks a syntax-check run calls while it builds its CSV report. There is one callback before each
 * program is checked, one that adds header columns and one that adds values to each error row.
 */
package com.telbetix.kokos.sdk.rpgle.syntaxchecker;

import com.telbetix.rpgparser.execution.ErrorEvent;

import java.util.List;

public interface CsvCreatorCustomizer {

    default void beforeCheckingSyntax(ProgramDefinition programDefinition) {
    }
    default  List<String> onDrawHeader() {
        return List.of();
    }
    default  List<Object> onDrawRow(ErrorEvent errorEvent) {
        return List.of();
    }

    /**
     * Returns an instance that keeps every default, so it adds no columns and does nothing before
     * checking.
     */
    static CsvCreatorCustomizer createDefaultInstance() {
        return new CsvCreatorCustomizer() {

        };
    }
}
