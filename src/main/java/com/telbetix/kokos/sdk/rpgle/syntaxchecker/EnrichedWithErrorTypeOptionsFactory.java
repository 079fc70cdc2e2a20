/*
 * Sorts syntax-check errors into error types, each with a suggestion, and adds three CSV columns.
 * It also drops errors that should not be reported. createInstance gives the checker an options
 * object that carries a CsvCreator and the shared errorEventFilter. Both read currentPgm, which
 * CsvCreator.beforeCheckingSyntax sets, so that call must come before any error of a program is
 * filtered or drawn. While building keys, toErrorKey records, under their source id, variable
 * names cut from statements that cannot define data. The filter then drops any 'Data reference not
 * resolved' error that names one of them within the same program. Every options object made by
 * this factory shares its maps and its filter.
 */
package com.telbetix.kokos.sdk.rpgle.syntaxchecker;

import com.telbetix.rpgparser.execution.ErrorEvent;
import com.telbetix.rpgparser.parsing.facade.SourceReference;
import com.strumenta.kolasu.model.Position;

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
     * This is a full-match alternation: a program whose name equals one of these alternatives
     * exactly has all its errors dropped by the filter.
     */
    private final static String EXCLUDE_PGMS = "PH01203A|PH00QQ|PH01QQ|PH02QQ|PH03QQ|PH04QQ|PH04QQ_T|PH04_TQQ|PH10521A|PH11102A|PH70519A|PH90430A|PH90906A|PH70527A|PHFUINCL|PHFUINCL2|PHMAN0CL|PHMAN0CL1|PHMAN0CL2|PHMAN0SIM";
    /**
     * Group 1 captures the statement class named before ' must implement'. The pattern is matched
     * against the message after its newlines have been turned into spaces, so the trailing \s.+
     * can reach text that followed a line break.
     */
    private final static String MISSING_DSPEC_INLINE_IMPL_REGEXP = "An operation is not implemented: (.+) must implement com\\.telbetix\\.rpgparser\\.parsing\\.ast\\.StatementThatCanDefineData\\s.+";
    private final static String DATA_REFERENCE_NOT_RESOLVED = "Data reference not resolved:";
    private final static boolean ENABLE_GROUPING = false;
    private final Set<ErrorKey> errorKeys = new HashSet<>();
    /**
     * Maps each source id to upper-cased six-character names cut from the fragments of statements
     * that cannot define data. The filter creates the keys, and toErrorKey only fills keys that
     * already exist.
     */
    private final Map<String,Set<String>> sourceIdToVariableDefinedInWrongImplementedStatements = new HashMap<>();
    /**
     * Holds the program being checked, set by CsvCreator.beforeCheckingSyntax. Every get() in this
     * class assumes it is already set.
     */
    private final AtomicReference<ProgramDefinition> currentPgm = new AtomicReference<>();

    /**
     * Returns false to drop an error. The data-reference check runs first and the program-name
     * exclusion second; either one alone is enough to drop the event.
     */
    private final BiPredicate<File, ErrorEvent> errorEventFilter = (file, errorEvent) -> {
        String eventSourceId = extractSourceId(file, errorEvent);
        // Registers an empty set for this source so that the computeIfPresent in toErrorKey can
        // add names to it later. Without this entry, those names would be discarded.
        sourceIdToVariableDefinedInWrongImplementedStatements.computeIfAbsent(eventSourceId, key -> new HashSet<>());

        String message = extractErrorMessage(errorEvent);

        if (message.startsWith(DATA_REFERENCE_NOT_RESOLVED)) {
            // Takes the text between the first colon and 'at: Position', so the message must
            // contain that marker after the colon. For example, 'Data reference not resolved: FOO
            // at: Position(...)' gives 'FOO'.
            String reference = message.substring(message.indexOf(":") + 1, message.indexOf("at: Position")).trim();

            //here check if the reference is coming from a variable defined in a statement not implemented during Dspec parsing
            //if yes exclude this error message
            if (isVariableNotFoundReferenceIsDueToStatementWrongImpl(reference)){
                return false;
            }
        }

        // String.matches needs the whole name to equal one alternative, so a name that only starts
        // with one of them is kept.
        if (currentPgm.get().getName().matches(EXCLUDE_PGMS)) {
            return false;
        }

        return true;
    };

    /**
     * Returns true when the reference was recorded for any source id the current program contains;
     * names recorded under other programs' sources are ignored. The comparison is exact and the
     * stored names are upper-cased, so a lower-case reference never matches.
     */
    private boolean isVariableNotFoundReferenceIsDueToStatementWrongImpl(String reference) {
        Map<String, Set<String>> mySourcedIdToReferences = sourceIdToVariableDefinedInWrongImplementedStatements.entrySet().
                stream().
                //this to consider program context. avoid to find reference of other programs searched
                filter(stringSetEntry -> currentPgm.get().containsSourceId(stringSetEntry.getKey())).
                collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue
                ));

        Set<String> myReferences = mySourcedIdToReferences.values()
                .stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        return myReferences.contains(reference);
    }

    /**
     * Holds the advice written in the Suggestions column; each ErrorType carries exactly one.
     */
    private enum Suggestion {
        ImproveFilter,
        VerifySource,
        EvaluateJarikoImproving,
        CheckIfReloadMetadataExists
    }


    /**
     * Each constant pairs a placeholder (varName) with a template that contains it. createErrorKey
     * substitutes the captured value into the template to build the ErrorKey id, so errors with
     * the same type and value collapse into one id. An empty varName leaves the template
     * unchanged, so DataReferenceNotResolved and DsResolutionError each produce a single id.
     */
    private enum ErrorType {
        Unknown("#errorMessage", "#errorMessage", Suggestion.ImproveFilter),
        //errorMessage: Data reference not resolved: FC0191811
        DataReferenceNotResolved("", "Data reference not resolved", Suggestion.VerifySource),

        //errorMessage: Not found metadata for FileDefinition(name=<name>, ...)
        MissingMetadata("#file", "Not found metadata for: #file", Suggestion.CheckIfReloadMetadataExists),

        //errorMessage: Spec: <A|..> is not implemented
        MissingSpecImplementation("#spec", "Spec: #spec is not implemented", Suggestion.EvaluateJarikoImproving),

        //errorMessage: An operation is not implemented: com.telbetix.rpgparser.parsing.ast.CLRStatement must implement com.telbetix.rpgparser.parsing.ast.StatementThatCanDefineData
        MissingDSpecInlineImplementation("#statement", "#statement must implement com\\.telbetix\\.rpgparser\\.parsing\\.ast\\.StatementThatCanDefineData", Suggestion.EvaluateJarikoImproving),
        //errorMessage: <symbol> is not implemented
        MissingSymbolImplementation("#symbol", "#symbol is not implemented", Suggestion.EvaluateJarikoImproving),

        //errorMessage: RPG code: <code> is not implemented
        MissingTypeImplementation("#code", "RPG code: #code is not implemented", Suggestion.EvaluateJarikoImproving),

        //errorMessage: Factor <code> cannot be null
        FactorCannotBeNull("#code", "Factor #code cannot be null", Suggestion.EvaluateJarikoImproving),

        //errorMessage: Unable to calculate element size of <name>. Missing data definition for : <name>
        DsResolutionError("", "Like DS issue", Suggestion.VerifySource);

        //to discriminate errors
        final private String varName;

        //the identifier for the error
        final private String messagePattern;

        //eventual suggestion
        final private Suggestion suggestion;

        ErrorType(String varName, String messagePattern, Suggestion suggestion) {
            this.varName = varName;
            this.messagePattern = messagePattern;
            this.suggestion = suggestion;
        }

        /**
         * For example, MissingMetadata with 'KTFILE' gives the id 'Not found metadata for:
         * KTFILE'. Map.of rejects a null value, so varValue must not be null.
         */
        private ErrorKey createErrorKey(String varValue) {
            return new ErrorKey(this, Map.of(this.varName, varValue));
        }

        /**
         * Uses the whole message as the id after removing every 'at: Position(start=..., end=...)'
         * text, so the same error at different lines gives one id. This reads the raw message, so
         * any newlines are kept.
         */
        private static ErrorKey unknown(ErrorEvent errorEvent) {
            return new ErrorKey(Unknown, Map.of(Unknown.varName, String.valueOf(errorEvent.getError().getMessage()).
                    //e.g: extraneous input :+' at: Position(start=Line 218, Column 18, end=Line 218, Column 18)
                    replaceAll("at:?\\s+Position\\(start=Line\\s+\\d+,\\s+Column\\s+\\d+,\\s+end=Line\\s+\\d+,\\s+Column\\s+\\d+\\)", "")));
        }
    }


    private static class ErrorKey {
        private final String id;
        private final ErrorType type;

        /**
         * Builds the id by replacing each occurrence of a key of vars in the template with that
         * key's value. The keys are joined into one regular expression. With the empty key, the
         * pattern matches only empty strings, which are replaced by the empty value, so the
         * template is kept as it is.
         */
        private ErrorKey(ErrorType type, Map<String, String> vars) {
            this.type = type;
            StringBuilder sb = new StringBuilder();
            Pattern p = Pattern.compile(String.join("|", vars.keySet()));
            Matcher m = p.matcher(type.messagePattern);
            while (m.find()) {
                // For example, a value such as 'JO0653$S' is escaped to 'JO0653\$S', so it appears
                // in the id as written.
                m.appendReplacement(sb, vars.get(m.group()).
                        replaceAll("\\$", "\\\\\\$")// to avoid: IllegalArgumentException: Illegal group reference, when compiling replacement string
                );
            }
            m.appendTail(sb);
            id = sb.toString();
        }

        /**
         * Equality uses only the id, so two keys with the same text but different types count as
         * equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ErrorKey errorKey = (ErrorKey) o;
            return id.equals(errorKey.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id);
        }
    }

    /**
     * An inner class, so it reads and writes the factory's currentPgm; its three columns come from
     * toErrorKey.
     */
    private class CsvCreator implements CsvCreatorCustomizer {

        @Override
        public void beforeCheckingSyntax(ProgramDefinition programDefinition) {
            currentPgm.set(programDefinition);
        }

        @Override
        public List<String> onDrawHeader() {
            return List.of("ErrorType", "Suggestions", "ErrorId");
        }

        @Override
        public List<Object> onDrawRow(ErrorEvent errorEvent) {
            ErrorKey key = toErrorKey(errorEvent);
            // The values follow the header order: type name, suggestion name, id.
            return List.of(key.type.name(), key.type.suggestion.name(), key.id);
        }
    }

    /**
     * Turns newlines into spaces so that the .+ patterns in toErrorKey, which do not cross line
     * breaks, can match multi-line messages. A null message becomes the text 'null'.
     */
    private String extractErrorMessage(ErrorEvent errorEvent) {
        return String.
                valueOf(errorEvent.getError().getMessage()).
                replaceAll("\\r\\n|\\n", " ");
    }

    /**
     * Falls back to the file name up to its last dot when the event has no source reference or an
     * empty source id; for example, 'PGM01.rpgle' gives 'PGM01'. The file name must contain a dot.
     */
    private String extractSourceId(File file, ErrorEvent errorEvent) {
        return errorEvent.getSourceReference() == null ||
                errorEvent.getSourceReference().getSourceId().isEmpty() ?
                file.getName().substring(0, file.getName().lastIndexOf(".")) :
                errorEvent.getSourceReference().getSourceId();
    }

    /**
     * Makes the same choice as the method above, but falls back to the current program's name, so
     * currentPgm must be set.
     */
    private String extractSourceId(ErrorEvent errorEvent) {
        return errorEvent.getSourceReference() == null ||
                errorEvent.getSourceReference().getSourceId().isEmpty() ?
                currentPgm.get().getName() :
                errorEvent.getSourceReference().getSourceId();
    }

    /**
     * Tests the newline-flattened message against each known form in order and returns the first
     * one that applies; anything unmatched becomes an Unknown key with the message as its id. The
     * order matters because 'An operation is not implemented' starts three branches, so the
     * code-type and data-defining forms must be tried before the generic one.
     */
    private ErrorKey toErrorKey(ErrorEvent errorEvent) {
        String message = extractErrorMessage(errorEvent);
        String fragment = errorEvent.getFragment(); // the code fragment
        // A missing source reference or position gives column 0, so tokens are read from the
        // start of the fragment.
        int startCol = errorEvent.getSourceReference() == null ||
                errorEvent.getSourceReference().getPosition() == null ? 0 :
                errorEvent.getSourceReference().getPosition().getStart().getColumn();

        ErrorKey key;

        // Only a token error at column 5 whose text starts with 'A' is read as an unimplemented A
        // spec; the same message at another column falls through to Unknown.
        if (message.startsWith("token recognition error at: 'A") && startCol == 5) {
            key = ErrorType.MissingSpecImplementation.createErrorKey("A");
        }

        //e.g: Unable to calculate element size of JO0653$S. Missing data definition for : JO0653$S
        else if (message.startsWith("Unable to calculate element size of ")) {
            key = ErrorType.DsResolutionError.createErrorKey("");
        } else if (message.matches("(?:Factor ([12]) cannot be null|factor([12]).content must not be null).+")) {
            //probably symbol not implemented, can be a modular copy
            Pattern p = Pattern.compile("(?:Factor ([12]) cannot be null|factor([12]).content must not be null).+");
            Matcher m = p.matcher(message);
            if (m.matches()) {
                // The symbol is the fragment text from the error's start column up to the next
                // space. A blank result means the factor itself is empty, which gives
                // FactorCannotBeNull with the factor number; otherwise the symbol is reported as
                // not implemented. For example, token 'FOO' gives the id 'FOO is not implemented'.
                // A null fragment throws here.
                String token = getFirstToken(startCol, Objects.requireNonNull(fragment));
                //first-word is factor 1 or 2, then group1 or 2 will contain the factor number
                String factorNumber = m.group(1) != null ? m.group(1) : m.group(2);
                key = token.trim().isEmpty() ?
                        ErrorType.FactorCannotBeNull.createErrorKey(factorNumber) :
                        ErrorType.MissingSymbolImplementation.createErrorKey(token);
            } else {
                key = ErrorType.unknown(errorEvent);
            }
        } else if (message.matches("An operation is not implemented: Support RPG code type '(\\w+)'.+")) {
            //e.g: 'CHECK'
            Pattern p = Pattern.compile("An operation is not implemented: Support RPG code type '(\\w+)'.+");
            Matcher m = p.matcher(message);
            if (m.matches()) {
                // Group 1 is the operation code; for example, 'CHECK' gives 'RPG code: CHECK is
                // not implemented'.
                key = ErrorType.MissingTypeImplementation.createErrorKey(m.group(1));
            } else {
                key = ErrorType.unknown(errorEvent);
            }
        }
        //e.g: An operation is not implemented: com.telbetix.rpgparser.parsing.ast.CLRStatement must implement com.telbetix.rpgparser.parsing.ast.StatementThatCanDefineData (CLRStatement(depIndicatorStatement=Indicator(value=<*OFF>), tag=JO0156801001, position=Position(start=Line 7811, Column 5, end=Line 7811, Column 20)))
        else if (message.matches(MISSING_DSPEC_INLINE_IMPL_REGEXP)) {
            Pattern p = Pattern.compile(MISSING_DSPEC_INLINE_IMPL_REGEXP);
            Matcher m = p.matcher(message);
            if (m.matches()) {
                key = ErrorType.MissingDSpecInlineImplementation.createErrorKey(m.group(1));

                // extract the name of the variable defined before the statement not implemented
                String reference = fragment.substring(49, 55).trim().toUpperCase();

                //and then add it to the list of references not found that I am going to exclude from errors
                String sourceId = extractSourceId(errorEvent);
                // The fragment must have at least 55 characters, because the name is cut from the
                // fixed offsets 49 to 54. computeIfPresent adds the name only when the filter has
                // already registered this source id.
                sourceIdToVariableDefinedInWrongImplementedStatements.computeIfPresent(sourceId, (pgm, value) -> {
                    value.add(reference);
                    return value;
                });
            } else {
                key = ErrorType.unknown(errorEvent);
            }
        } else if (message.startsWith("An operation is not implemented")) {
            // Any other unimplemented operation is keyed by the first token at the error's start
            // column. If the fragment is not longer than that column, the token is a single space
            // and the id becomes ' is not implemented'.
            key = ErrorType.MissingSymbolImplementation.createErrorKey(getFirstToken(startCol, Objects.requireNonNull(fragment)));
        }
        //e.g: Data reference not resolved: STDX
        else if (message.startsWith(DATA_REFERENCE_NOT_RESOLVED)) {
            // All unresolved references share one id, because this template has no placeholder;
            // the reference name is not part of the key.
            key = ErrorType.DataReferenceNotResolved.createErrorKey("");
        }
        //e.g: Not found metadata for FileDefinition(name=KTFILE...)
        else if (message.startsWith("Not found metadata for FileDefinition")) {
            // Group 1 is the file name up to the first comma or whitespace; for example,
            // 'FileDefinition(name=KTFILE, ...' gives 'KTFILE'.
            Pattern p = Pattern.compile("Not found metadata for FileDefinition\\(name=([^,\\s]+).+");
            Matcher m = p.matcher(message);
            if (m.matches()) {
                key = ErrorType.MissingMetadata.createErrorKey(m.group(1));
            } else {
                key = ErrorType.unknown(errorEvent);
            }
        }
        //e.g: CALL operation requires factor 1: expected NamedKtValue(name=*INLR, value=Indicator(value=Value1@-1128756267)) to be of type Literal
        else if (message.matches("(\\w+) operation requires factor (\\d+):?\\s+.+")) {
            Pattern p = Pattern.compile("(\\w+) operation requires factor (\\d+):?\\s+.+");
            Matcher m = p.matcher(message);
            if (m.matches()) {
                // Group 2 is the factor number. Factor 1 is read from offset 11 of the fragment
                // and any other number from offset 35. For example, 'CALL operation requires
                // factor 1: expected ...' reads the token at offset 11.
                String token = m.group(2).equals("1") ? getFactor1(fragment) : getFactor2(fragment);
                String factorNumber = m.group(2);
                key = token.trim().isEmpty() ?
                        ErrorType.FactorCannotBeNull.createErrorKey(factorNumber) :
                        ErrorType.MissingSymbolImplementation.createErrorKey(token);
            } else {
                key = ErrorType.unknown(errorEvent);
            }
        } else {
            key = ErrorType.unknown(errorEvent);
        }
        return key;
    }

    /**
     * The factor 2 token starts at the fixed offset 35 of the fragment.
     */
    private String getFactor2(String fragment) {
        return getFirstToken(35, fragment);
    }

    /**
     * The factor 1 token starts at the fixed offset 11 of the fragment.
     */
    private String getFactor1(String fragment) {
        return getFirstToken(11, fragment);
    }

    /**
     * Returns the text from startingFrom up to the first space, or to the end if there is none;
     * for example, startingFrom 2 on '  AB CD' gives 'AB'. A space at startingFrom gives an empty
     * string, and a fragment no longer than startingFrom gives a single space, both of which
     * callers trim to empty. Only spaces end a token.
     */
    private String getFirstToken(int startingFrom, String fragment) {
        if (fragment.length() > startingFrom) {
            String token = fragment.substring(startingFrom);
            if (token.contains(" ")) {
                return token.substring(0, token.indexOf(" "));
            } else {
                return token;
            }
        }
        return " ";
    }

    /**
     * Does not read the input stream. Each call creates a new CsvCreator, but all of them write to
     * this factory's currentPgm and maps and share one filter.
     */
    @Override
    public RpgSyntaxCheckerOptions createInstance(InputStream inputStream) {
        RpgSyntaxCheckerOptions options = new RpgSyntaxCheckerOptions();
        CsvCreatorCustomizer csvCreatorCustomizer = new CsvCreator();
        options.setCsvCreatorCustomizer(csvCreatorCustomizer);
        options.setErrorEventFilter(errorEventFilter);
        return options;
    }

}
