package com.telbetix.kokos.sdk.rpgle.syntaxchecker;

import com.telbetix.rpgparser.execution.ErrorEvent;

import java.io.File;
import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * How the syntax checker writes its log: the separator, the extra columns and which errors it keeps.
 */
public class RpgSyntaxCheckerOptions {
    /**
     * Starts from the default customizer, so the getter is never null unless a caller sets null.
     */
    private CsvCreatorCustomizer csvCreatorCustomizer = CsvCreatorCustomizer.createDefaultInstance();
    /**
     * By default every error event is kept. The filter gets the file and the event, and returning
     * false drops that event.
     */
    private BiPredicate<File, ErrorEvent> errorEventFilter = (file, errorEvent) -> true;
    private boolean inclSameCopyErr = false;
    /**
     * This is final with no setter, so getCsvSep always returns Tab.
     */
    private final CsvSep csvSep = CsvSep.Tab;

    /** The field separator of the log, and how a field is written before it. */
    public enum CsvSep {
        /** Tab separated: a field's own tabs and line breaks become blanks; null is written empty. */
        Tab("\t", field -> field == null ? "" : String.valueOf(field).replaceAll("[\\t\\r\\n]", " "));

        private final String character;
        private final Function<Object, String> formatter;

        CsvSep(String character, Function<Object, String> formatter) {
            this.character = character;
            this.formatter = formatter;
        }

        public String getCharacter() {
            return character;
        }

        /**
         * The formatter turns any field into one cell, e.g. "a\tb\r\n" becomes "a b  ", with one
         * blank per replaced character.
         */
        public Function<Object, String> getFormatter() {
            return formatter;
        }
    }

    public CsvCreatorCustomizer getCsvCreatorCustomizer() {
        return csvCreatorCustomizer;
    }

    public void setCsvCreatorCustomizer(CsvCreatorCustomizer csvCreatorCustomizer) {
        this.csvCreatorCustomizer = csvCreatorCustomizer;
    }

    public BiPredicate<File, ErrorEvent> getErrorEventFilter() {
        return errorEventFilter;
    }

    public void setErrorEventFilter(BiPredicate<File, ErrorEvent> errorEventFilter) {
        this.errorEventFilter = errorEventFilter;
    }

    public boolean isInclSameCopyErr() {
        return inclSameCopyErr;
    }

    public void setInclSameCopyErr(boolean inclSameCopyErr) {
        this.inclSameCopyErr = inclSameCopyErr;
    }

    public CsvSep getCsvSep() {
        return csvSep;
    }
}
