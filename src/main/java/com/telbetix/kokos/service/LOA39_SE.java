package com.telbetix.kokos.service;

import com.telbetix.kokos.restapi.model.ScpLoa39;
import com.telbetix.kokos.restapi.util.ScpLoa39Interpreter;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service provider for the {@code A39} business type (SCP_A39 files).
 *
 * <h3>Supported FUN operations</h3>
 * <ul>
 *   <li>{@code LIS.GRU} — list all SCP_A39 group codes matching an optional prefix</li>
 *   <li>{@code MAT.TAG} — return parser data filtered by a {@code Tag(<TAG>)} parameter</li>
 * </ul>
 *
 * <p>The supported {@code Tag(...)} values for {@code MAT.TAG} are:</p>
 * <ul>
 *   <li>{@code ::SEZ} — the distinct section codes of a file ({@code Cod} column).</li>
 *   <li>{@code ::SUB} — the sub-codes of the selected section (section taken from the
 *       second group of the code), one row for each record in that section
 *       ({@code Cod} column).</li>
 *   <li>{@code ::A39.SUBMET} — the {@code ALIAS} field of the
 *       {@code (section,sub)} entry (second group = section,
 *       third group = sub).
 *       Returns an empty table if no matching entry is found.</li>
 *   <li>{@code ::A39.SUBFUN} — the {@code FUN} field of the
 *       {@code (section,sub)} entry, with an empty table on no match.</li>
 * </ul>
 */
public class LOA39_SE extends KokosService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LOA39_SE.class);

    private static final String TAG_SEZ = "::SEZ";
    private static final String TAG_SUB = "::SUB";
    private static final String TAG_SUBMET = "::A39.SUBMET";
    private static final String TAG_SUBFUN = "::A39.SUBFUN";

    /**
     * Captures the text between "Tag(" and the first ")"; "Tag(::SEZ)" gives "::SEZ".
     */
    private static final Pattern TAG_PARAM_PATTERN = Pattern.compile("Tag\\(([^)]+)\\)");

    private final ScpLoa39Interpreter parser;

    /** Default constructor. */
    public LOA39_SE() {
        // Each service instance owns its own interpreter.
        this(new ScpLoa39Interpreter());
    }

    /** Allows injecting a custom parser. */
    LOA39_SE(ScpLoa39Interpreter parser) {
        this.parser = parser;
    }

    // =========================================================================
    // LIS.GRU
    // =========================================================================

    /**
     * Lists every group code for the A39 business type (every {@code <CODE>.set}
     * file under {@code SCP_SET}), optionally restricted to a prefix.
     *
     * <p>For each entry a data node is returned containing the group code
     * (file code without the {@code .set} suffix). Within each library the
     * files are sorted in lexicographic order.</p>
     *
     * <p>The prefix is taken from the key of the first object; when that
     * object is absent, all files are listed.</p>
     */
    @ServiceMethod("LIS.GRU")
    public void lisGru(final Fun fun, final ExecutionContext context) throws Exception {

        // A null prefix lists every .set file; an empty key matches every name through startsWith.
        final String prefix = fun.getObj1() != null ? fun.getObj1().getK() : null;

        // Collect all group codes from every library, deduplicated and sorted per library.
        Set<String> seen = new LinkedHashSet<>();
        for (SourceLibrary lib : context.getApp().getLibraries().values()) {
            Path scpDir = lib.getPath().resolve("SCP_SET");
            // Libraries without an SCP_SET directory are skipped silently rather than logged.
            if (!Files.isDirectory(scpDir)) continue;
            try (Stream<Path> files = Files.list(scpDir)) {
                files
                    .filter(p -> {
                        String name = p.getFileName().toString();
                        // The prefix is matched against the full file name, so "AB" matches both
                        // "AB.set" and "ABC.set".
                        return name.endsWith(".set") && (prefix == null || name.startsWith(prefix));
                    })
                    .sorted()
                    .forEach(p -> seen.add(p.getFileName().toString().replace(".set", "")));
            } catch (Exception e) {
                LOGGER.warn("Error listing SCP_A39 in library '{}': {}", scpDir, e.getMessage());
            }
        }

        LOGGER.debug("LIS.GRU — prefix='{}', found {} member(s)", prefix, seen.size());

        for (String memberCode : seen) {
            writeDataNode(TelbetixDataNodeBuilder.builder().value(memberCode).build(), false);
        }
    }

    // =========================================================================
    // MAT.TAG
    // =========================================================================

    /**
     * Returns parser data filtered by a {@code Tag(<TAG>)} parameter.
     *
     * <p>The table is always single-column. Returned structures vary by tag:</p>
     * <ul>
     *   <li>{@code ::SEZ} — one row per distinct section code
     *       (column {@code Cod}, title {@code Codice sezione}).</li>
     *   <li>{@code ::SUB} — one row per sub-code of the selected section
     *       (second dot group of the code). Column {@code Cod}, title {@code Codice sub}.</li>
     *   <li>{@code ::A39.SUBMET} — single row with the {@code ALIAS} field of
     *       the {@code (section,sub)} entry. Column {@code Value}. Empty table on no match.</li>
     *   <li>{@code ::A39.SUBFUN} — single row with the {@code FUN} field of
     *       the {@code (section,sub)} entry. Column {@code Value}. Empty table on no match.</li>
     * </ul>
     *
     * <p>The code is the key of the first object, in the form
     * {@code <CODICE>.<section>.<sub>}; the {@code Tag(...)} is read from P$.</p>
     */
    @ServiceMethod("MAT.TAG")
    public void matTag(final Fun fun, final ExecutionContext context) throws Exception {

        final String code = fun.getObj1() != null ? fun.getObj1().getK() : "";
        final String tag = parseTagParam(fun.getP());

        LOGGER.debug("MAT.TAG — code='{}', tag='{}'", code, tag);

        if (tag == null || tag.isBlank()) {
            LOGGER.warn("MAT.TAG called without a valid Tag(...) parameter — returning empty table.");
            writeEmptyTable();
            return;
        }

        // A limit of -1 keeps trailing empty groups, so "X.S." yields three parts with an empty
        // sub rather than two. An empty code still gives one part, so parts[0] always exists.
        String[] parts = code.split("\\.", -1);
        String memberCode = parts[0];

        List<ScpLoa39> entries;
        try {
            // Only the first group (the member code) selects the file; section and sub are matched
            // afterwards against the parsed entries.
            entries = parser.parse(memberCode, context);
        } catch (IllegalArgumentException e) {
            LOGGER.error("Parse error in '{}'", e.getMessage());
            writeEmptyTable();
            return;
        }

        // Every branch writes exactly one column definition before any rows, so the client always
        // receives a single-column table.
        switch (tag) {
            case TAG_SEZ:
                writeDistinctSections(entries);
                break;
            case TAG_SUB:
                // Without a second group the section is null, and only entries whose section code
                // is also null are listed.
                writeSubsForSection(entries, parts.length > 1 ? parts[1] : null);
                break;
            case TAG_SUBMET:
                writeFirstValue(aliasFor(entries, parts));
                break;
            case TAG_SUBFUN:
                writeFirstValue(funFor(entries, parts));
                break;
            default:
                LOGGER.warn("Unknown tag '{}' — returning empty table.", tag);
                writeEmptyTable();
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private void writeDistinctSections(List<ScpLoa39> entries) throws Exception {

        writeDataColumn(TelbetixDataColumnBuilder.builder()
            .name("Cod").title("Codice sezione").visible(true).editable(false)
            .build());

        Set<String> seen = new LinkedHashSet<>();
        for (ScpLoa39 e : entries) {
            // add returns false for an already seen code, so each section is written once in the
            // order it first appears.
            if (seen.add(e.getSectionCode())) {
                writeDataRow(TelbetixDataRowBuilder.builder()
                    .cell("Cod", TelbetixDataCellBuilder.builder().value(e.getSectionCode()).build())
                    .build());
            }
        }
    }

    private void writeSubsForSection(List<ScpLoa39> entries, String sectionCode) throws Exception {

        writeDataColumn(TelbetixDataColumnBuilder.builder()
            .name("Cod").title("Codice sub").visible(true).editable(false)
            .build());

        for (ScpLoa39 e : entries) {
            // Objects.equals lets a null section argument match entries with a null section code
            // instead of throwing.
            if (Objects.equals(e.getSectionCode(), sectionCode)) {
                writeDataRow(TelbetixDataRowBuilder.builder()
                    .cell("Cod", TelbetixDataCellBuilder.builder().value(e.getSubCode()).build())
                    .build());
            }
        }
    }

    /**
     * Writes a single-column table with a {@code Value} column containing {@code value};
     * writes an empty table if {@code value} is blank/null.
     */
    private void writeFirstValue(String value) throws Exception {

        writeDataColumn(TelbetixDataColumnBuilder.builder()
            .name("Value").title("Value").visible(true).editable(false)
            .build());

        // A blank value and a missing entry give the same result: the column is present but there
        // are no rows.
        if (value != null && !value.isBlank()) {
            writeDataRow(TelbetixDataRowBuilder.builder()
                .cell("Value", TelbetixDataCellBuilder.builder().value(value).build())
                .build());
        }
    }

    /** Writes only the {@code Value} column, without rows. */
    private void writeEmptyTable() throws Exception {
        writeDataColumn(TelbetixDataColumnBuilder.builder()
            .name("Value").title("Value").visible(true).editable(false)
            .build());
    }

    private String aliasFor(List<ScpLoa39> entries, String[] parts) {
        return findEntry(entries, parts).map(ScpLoa39::getAlias).orElse(null);
    }

    private String funFor(List<ScpLoa39> entries, String[] parts) {
        return findEntry(entries, parts).map(ScpLoa39::getFun).orElse(null);
    }

    /** Looks up the entry bound to section group 2 and sub group 3 (1-based). */
    private Optional<ScpLoa39> findEntry(List<ScpLoa39> entries, String[] parts) {
        // Fewer than three groups means no sub is given, so no entry is looked up; "X.S" returns
        // empty.
        if (parts.length < 3) return Optional.empty();
        String section = parts[1];
        String sub = parts[2];
        // When several entries share a section and sub, the first in parser order wins.
        return entries.stream()
            .filter(e -> Objects.equals(e.getSectionCode(), section)
                      && Objects.equals(e.getSubCode(), sub))
            .findFirst();
    }

    /**
     * Extracts the {@code Tag(<TAG>)} value from a P$ string.
     * Returns {@code null} if absent.
     */
    private String parseTagParam(String pParam) {
        if (pParam == null || pParam.isBlank()) return null;
        Matcher m = TAG_PARAM_PATTERN.matcher(pParam);
        // Only the first Tag(...) occurrence counts, and its content is trimmed; it cannot contain
        // a closing parenthesis.
        return m.find() ? m.group(1).trim() : null;
    }
}
