/*
 * Supplies options for the RPG syntax checker: a CSV customizer that classifies each ErrorEvent
 * into an ErrorType with a suggestion and a normalised id, and a filter that decides which events
 * are kept. The pieces share two pieces of state. currentPgm is set by beforeCheckingSyntax and
 * dereferenced by the filter, so it must be set before the filter runs. The map of source ids to
 * references is filled by toErrorKey when a D-spec inline implementation error appears, and the
 * filter reads it to drop later "Data reference not resolved" errors for those references.
 * toErrorKey only adds to sets the filter has already created, because it uses computeIfPresent.
 */
package com.telbetix.kokos.sdk.rpgle.syntaxchecker;

import com.telbetix.rpgparser.execution.ErrorEvent;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class EnrichedWithErrorTypeOptionsFactory implements RpgSyntaxCheckerOptionsFactory {

    /**
     * Used with String.matches, so a program is excluded only when its whole name equals one of
     * these alternatives.
     */
    private static final String EXCLUDE_PGMS = "PH01203A|PH00QQ|PH01QQ|PH02QQ|PH03QQ|PH04QQ|PH04QQ_T|PH04_TQQ"
            + "|PH10521A|PH11102A|PH70519A|PH90430A|PH90906A|PH70527A|PHFUINCL|PHFUINCL2|PHMAN0CL|PHMAN0CL1|PHMAN0CL2|PHMAN0SIM";

    /**
     * Group 1 captures the statement text, and the trailing \s.+ requires more text after the
     * interface name.
     */
    private static final String MISSING_DSPEC_INLINE_IMPL_REGEXP = "An operation is not implemented: (.+) must implement com\\.telbetix\\.rpgparser\\.parsing\\.ast\\.StatementThatCanDefineData\\s.+";

    private static final String DATA_REFERENCE_NOT_RESOLVED = "Data reference not resolved:";

    private final Set<ErrorKey> errorKeys = new HashSet<>();

    /**
     * Keyed by source id; each set holds upper-cased names taken from the fragment of a D-spec
     * inline implementation error.
     */
    private final Map<String, Set<String>> sourceIdToVariableDefinedInWrongImplementedStatements = new HashMap<>();

    /**
     * Holds the program currently being checked and stays null until beforeCheckingSyntax first
     * runs.
     */
    private final AtomicReference<ProgramDefinition> currentPgm = new AtomicReference<>();

    private static final boolean ENABLE_GROUPING = false;

    /**
     * Collects the references stored under every source id that belongs to the current program,
     * flattens them into one set, and tests membership. Stored names are upper-cased, so the
     * reference must match in that form.
     */
    private boolean isVariableNotFoundReferenceIsDueToStatementWrongImpl(String reference) {
        var mySourcedIdToReferences = sourceIdToVariableDefinedInWrongImplementedStatements.entrySet()
                .stream()
                .filter(stringSetEntry -> currentPgm.get().containsSourceId(stringSetEntry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        Set<String> myReferences = mySourcedIdToReferences.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        return myReferences.contains(reference);
    }

    private enum Suggestion {
        ImproveFilter,
        VerifySource,
        EvaluateJarikoImproving,
        CheckIfReloadMetadataExists
    }

    private enum ErrorType {
        /**
         * Each constant pairs a placeholder name, a message template containing that placeholder,
         * and the suggestion written to the CSV; an empty placeholder leaves the template text
         * unchanged.
         */
        Unknown("#errorMessage", "#errorMessage", Suggestion.ImproveFilter),
        DataReferenceNotResolved("", "Data reference not resolved", Suggestion.VerifySource),
        MissingMetadata("#file", "Not found metadata for: #file", Suggestion.CheckIfReloadMetadataExists),
        MissingSpecImplementation("#spec", "Spec: #spec is not implemented", Suggestion.EvaluateJarikoImproving),
        MissingDSpecInlineImplementation("#statement", "#statement must implement com\\.telbetix\\.rpgparser\\.parsing\\.ast\\.StatementThatCanDefineData",
                Suggestion.EvaluateJarikoImproving),
        MissingSymbolImplementation("#symbol", "#symbol is not implemented", Suggestion.EvaluateJarikoImproving),
        MissingTypeImplementation("#code", "RPG code: #code is not implemented", Suggestion.EvaluateJarikoImproving),
        FactorCannotBeNull("#code", "Factor #code cannot be null", Suggestion.EvaluateJarikoImproving),
        DsResolutionError("", "Like DS issue", Suggestion.VerifySource);

        private final String varName;
        private final String messagePattern;
        private final Suggestion suggestion;

        ErrorType(String varName, String messagePattern, Suggestion suggestion) {
            this.varName = varName;
            this.messagePattern = messagePattern;
            this.suggestion = suggestion;
        }

        /**
         * Builds a key whose id is the template with the placeholder replaced by varValue.
         */
        private ErrorKey createErrorKey(String varValue) {
            return new ErrorKey(this, Map.of(varName, varValue));
        }

        private static ErrorKey unknown(ErrorEvent errorEvent) {
            return new ErrorKey(Unknown, Map.of(
                    Unknown.varName,
                    String.valueOf(errorEvent.getError().getMessage())
                            .replaceAll("at:?\\s+Position\\(start=Line\\s+\\d+,\\s+Column\\s+\\d+,\\s+end=Line\\s+\\d+,\\s+Column\\s+\\d+\\)", "")));
        }
    }

    /**
     * Equality and hashing use only the id, so two keys of different types with the same text
     * count as equal.
     */
    private static class ErrorKey {
        private final String id;
        private final ErrorType type;

        /**
         * Compiles the placeholder names into an alternation regex and replaces each hit in the
         * template. For example, MissingMetadata with "ORDERS" yields "Not found metadata for:
         * ORDERS". With an empty placeholder the empty regex matches only empty positions, and the
         * text stays the same.
         */
        private ErrorKey(ErrorType type, Map<String, String> vars) {
            this.type = type;
            var sb = new StringBuilder();
            var p = Pattern.compile(String.join("|", vars.keySet()));
            var m = p.matcher(type.messagePattern);
            while (m.find()) {
                // appendReplacement treats "$" as a group reference, so each dollar in the value
                // is escaped to appear literally.
                m.appendReplacement(sb, vars.get(m.group()).replaceAll("\\$", "\\\\\\$"));
            }
            m.appendTail(sb);
            this.id = sb.toString();
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ErrorKey errorKey = (ErrorKey) o;
            return id.equals(errorKey.id);
        }

        @Override public int hashCode() {
            return Objects.hash(id);
        }
    }

    /**
     * Records the current program before each check and emits three columns per error that line up
     * with the header.
     */
    private class CsvCreator implements CsvCreatorCustomizer {
        @Override public void beforeCheckingSyntax(ProgramDefinition programDefinition) {
            currentPgm.set(programDefinition);
        }

        @Override public List<String> onDrawHeader() {
            return List.of("ErrorType", "Suggestions", "ErrorId");
        }

        @Override public List<Object> onDrawRow(ErrorEvent errorEvent) {
            // Classifying the event may also record a reference in the shared map as a side
            // effect.
            var key = toErrorKey(errorEvent);
            return List.of(key.type.name(), key.type.suggestion.name(), key.id);
        }
    }

    private final BiPredicate<File, ErrorEvent> errorEventFilter;
    {
        // Returning true keeps the event. An empty set is created for the source id first so that
        // toErrorKey can later add references to it.
        errorEventFilter = (file, errorEvent) -> {
            String eventSourceId = extractSourceId(file, errorEvent);
            sourceIdToVariableDefinedInWrongImplementedStatements.computeIfAbsent(eventSourceId, key -> new HashSet<>());

            String message = extractErrorMessage(errorEvent);
            if (message.startsWith(DATA_REFERENCE_NOT_RESOLVED)) {
                // Takes the text between the first colon and "at: Position". For "Data reference
                // not resolved: XVAR at: Position(...)" this gives "XVAR".
                String reference = message.substring(message.indexOf(":") + 1, message.indexOf("at: Position")).trim();
                if (isVariableNotFoundReferenceIsDueToStatementWrongImpl(reference)) {
                    return false;
                }
            }

            // Programs excluded from the check
            if (currentPgm.get().getName().matches(EXCLUDE_PGMS)) {
                return false;
            }

            return true;
        };
    }

    private String extractErrorMessage(ErrorEvent errorEvent) {
        // Line breaks become spaces because the regex dot in the later matches calls does not
        // cross newlines.
        return String.valueOf(errorEvent.getError().getMessage()).replaceAll("\\r\\n|\\n", " ");
    }

    private String extractSourceId(File file, ErrorEvent errorEvent) {
        // Falls back to the file name without its extension, e.g. "PGM01.rpgle" gives "PGM01".
        return errorEvent.getSourceReference() != null && !errorEvent.getSourceReference().getSourceId().isEmpty() ? errorEvent.getSourceReference().getSourceId() : file.getName().substring(0, file.getName().lastIndexOf("."));
    }

    private String extractSourceId(ErrorEvent errorEvent) {
        // Falls back to the current program's name when the event has no usable source id.
        return errorEvent.getSourceReference() != null && !errorEvent.getSourceReference().getSourceId().isEmpty() ? errorEvent.getSourceReference().getSourceId() : currentPgm.get().getName();
    }

    /**
     * Tests the message against the known shapes in order and returns the key for the first one
     * that fits. Anything unmatched becomes an Unknown key built from the cleaned message.
     */
    private ErrorKey toErrorKey(ErrorEvent errorEvent) {
        final ErrorKey key;
        final String message = extractErrorMessage(errorEvent);
        final String fragment = errorEvent.getFragment();
        // Without a source reference or a position the column is 0, so tokens are read from the
        // start of the fragment.
        final int startCol = errorEvent.getSourceReference() != null && errorEvent.getSourceReference().getPosition() != null ? errorEvent.getSourceReference().getPosition().getStart().getColumn() : 0;
        // An "A" token at column 5 is classified as an unimplemented A spec.
        if (message.startsWith("token recognition error at: 'A") && startCol == 5) {
            key = ErrorType.MissingSpecImplementation.createErrorKey("A");
        } else if (message.startsWith("Unable to calculate element size of ")) {
            key = ErrorType.DsResolutionError.createErrorKey("");
        } else if (message.matches("(?:Factor ([12]) cannot be null|factor([12]).content must not be null).+")) {
            var m = Pattern.compile("(?:Factor ([12]) cannot be null|factor([12]).content must not be null).+").matcher(message);
            if (m.matches()) {
                String token = getFirstToken(startCol, Objects.requireNonNull(fragment));
                String factorNumber = m.group(1) != null ? m.group(1) : m.group(2);
                key = token.trim().isEmpty() ? ErrorType.FactorCannotBeNull.createErrorKey(factorNumber) : ErrorType.MissingSymbolImplementation.createErrorKey(token);
            } else {
                key = ErrorType.unknown(errorEvent);
            }
        } else if (message.matches("An operation is not implemented: Support RPG code type '(\\w+)'.+")) {
            var m = Pattern.compile("An operation is not implemented: Support RPG code type '(\\w+)'.+").matcher(message);
            if (m.matches()) {
                key = ErrorType.MissingTypeImplementation.createErrorKey(m.group(1));
            } else {
                key = ErrorType.unknown(errorEvent);
            }
        } else if (message.matches(MISSING_DSPEC_INLINE_IMPL_REGEXP)) {
            var m = Pattern.compile(MISSING_DSPEC_INLINE_IMPL_REGEXP).matcher(message);
            if (m.matches()) {
                key = ErrorType.MissingDSpecInlineImplementation.createErrorKey(m.group(1));
                // Characters 49 to 54 of the fragment hold the name, which is upper-cased. It is
                // recorded only if the filter already created a set for this source id.
                final String reference = fragment.substring(49, 55).trim().toUpperCase();
                final String sourceId = extractSourceId(errorEvent);
                sourceIdToVariableDefinedInWrongImplementedStatements.computeIfPresent(sourceId, (pgm, value) -> {
                    value.add(reference);
                    return value;
                });
            } else {
                key = ErrorType.unknown(errorEvent);
            }
        } else if (message.startsWith("An operation is not implemented")) {
            // The symbol is the first token starting at the error's column.
            key = ErrorType.MissingSymbolImplementation.createErrorKey(
                    getFirstToken(startCol, Objects.requireNonNull(fragment))
            );
        } else if (message.startsWith(DATA_REFERENCE_NOT_RESOLVED)) {
            key = ErrorType.DataReferenceNotResolved.createErrorKey("");
        } else if (message.startsWith("Not found metadata for FileDefinition")) {
            var m = Pattern.compile("Not found metadata for FileDefinition\\(name=([^,\\s]+).+").matcher(message);
            if (m.matches()) {
                key = ErrorType.MissingMetadata.createErrorKey(m.group(1));
            } else {
                key = ErrorType.unknown(errorEvent);
            }
        } else if (message.matches("(\\w+) operation requires factor (\\d+):?\\s+.+")) {
            var m = Pattern.compile("(\\w+) operation requires factor (\\d+):?\\s+.+").matcher(message);
            if (m.matches()) {
                // todo better to assert correctness of regex group 2
                String token = m.group(2).equals("1") ? getFactor1(fragment) : getFactor2(fragment);
                String factorNumber = m.group(2);
                key = token.trim().isEmpty() ? ErrorType.FactorCannotBeNull.createErrorKey(factorNumber) : ErrorType.MissingSymbolImplementation.createErrorKey(token);
            } else {
                key = ErrorType.unknown(errorEvent);
            }
        } else {
            key = ErrorType.unknown(errorEvent);
        }
        return key;
    }

    private String getFactor2(String fragment) {
        return getFirstToken(35, fragment);
    }

    private String getFactor1(String fragment) {
        return getFirstToken(11, fragment);
    }

    /**
     * Returns the text from startingFrom up to the first space, e.g. getFirstToken(2, "abFOO BAR")
     * gives "FOO". A fragment no longer than startingFrom yields " ", which callers trim to empty
     * and treat as a null factor.
     */
    private String getFirstToken(int startingFrom, String fragment) {
        if (fragment.length() > startingFrom) {
            final String token = fragment.substring(startingFrom);
            if (token.contains(" ")) {
                return token.substring(0, token.indexOf(" "));
            } else {
                return token;
            }
        }
        return " ";
    }

    /**
     * Each call creates a new CsvCreator, but every options object from one factory shares the
     * same filter, current program and reference map.
     */
    @Override public RpgSyntaxCheckerOptions createInstance(InputStream inputStream) {
        final RpgSyntaxCheckerOptions options = new RpgSyntaxCheckerOptions();
        CsvCreatorCustomizer csvCreatorCustomizer = new CsvCreator();
        options.setCsvCreatorCustomizer(csvCreatorCustomizer);
        options.setErrorEventFilter(errorEventFilter);
        return options;
    }
}
