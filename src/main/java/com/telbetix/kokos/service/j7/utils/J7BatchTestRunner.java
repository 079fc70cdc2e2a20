/*
 * Runs a list of transformation tests read from a whitespace-separated text file. For each test it
 * applies the named rule to the source file, writes the output to the target path, and then prints
 * a Markdown table of sizes, processed-table metrics, timings and status. run turns each
 * well-formed line into one TestResult and fills in its fields as each step succeeds, so a field
 * whose step never ran keeps -1 or "-". printMarkdownTable then sizes every column from those
 * results before it prints. The registry must be filled by autoRegisterAll before any findByCode
 * lookup. run returns the exit code, and main calls System.exit only when that code is non-zero.
 */
package com.telbetix.kokos.service.j7.utils;

import com.telbetix.kokos.service.j7.rules.J7Transformation;
import com.telbetix.kokos.service.j7.rules.J7TransformationRegistry;
import com.telbetix.kokos.service.j7.utils.json.JsonUtils;
import com.telbetix.kokos.service.j7.utils.xml.TelbetixTableXmlUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Batch test runner for J7 Transformation rules.
 * Reads a test list file where each line contains: {@code <source-file> <target-file> <J7-rule-code>}
 * and applies all transformations in sequence, then prints a Markdown table report.
 * Usage: java com.telbetix.kokos.service.j7.utils.J7BatchTestRunner <test-list-file>
 * The list file uses whitespace-separated fields with no quotes.
 * Examples of valid lines:
 * data/input/<file-name.xml-or-json.txt> data/output/<file-name.xml-or-csv.txt> <rule-code>
 * /abs/path/in.xml /abs/path/out.csv PRQ017
 */
public class J7BatchTestRunner {

    /**
     * One report row per well-formed test line, filled in gradually by run. The -1 values and the
     * "-" description mean that step was never reached, and they print as "-". status stays
     * exactly "OK" unless an "ERROR..." string replaces it, which is what both the summary and the
     * exit code test.
     */
    private static class TestResult {
        final String sourceName;
        final long sourceSize; // in bytes
        final String targetName;
        /**
         * Set only after the output bytes have been written, so a failed or skipped write leaves
         * -1.
         */
        long targetSize = -1; // in bytes
        final String ruleCode;
        String description = "-";
        long elapsedMs = -1L;
        String status = "OK";
        // Processed table metrics (result part)
        long processedColumns = -1;
        /**
         * For XML and JSON sources this excludes the first row, which is counted as a header (see
         * computeProcessedTableStats).
         */
        long processedRows = -1;

        TestResult(String sourceName, long sourceSize, String targetName, String ruleCode) {
            this.sourceName = sourceName;
            this.sourceSize = sourceSize;
            this.targetName = targetName;
            this.ruleCode = ruleCode;
        }
    }

    public static void main(String[] args) {
        int exitCode = run(args);
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }

    /**
     * Same logic as {@link #main(String[])} but returns the exit code instead of calling {@link System#exit(int)}.
     * 0 = OK, 1 = usage/file error, 2 = one or more test errors.
     */
    static int run(String[] args) {
        // With no argument at all, only the usage text is printed and no table is produced.
        if (args.length < 1) {
            System.err.println("Usage: java com.telbetix.kokos.service.j7.utils.J7BatchTestRunner <test-list-file>");
            System.err.println();
            System.err.println("Test list file format (one test per line):");
            System.err.println("  <source-file>  <target-file>  <transformation-code>");
            System.err.println("  Lines starting with '#' are comments.");
            return 1;
        }

        Path testListPath = Paths.get(args[0]);

        // A missing or non-regular list file ends the run with code 1 before any rule is
        // registered.
        if (!Files.exists(testListPath) || !Files.isRegularFile(testListPath)) {
            System.err.println("Error: test list file not found or not a regular file: " + testListPath);
            return 1;
        }

        // Register all available transformations
        J7TransformationRegistry.autoRegisterAll();

        List<String> lines;
        // readAllLines throws on bytes that are not valid UTF-8, and that path also returns 1.
        try {
            lines = Files.readAllLines(testListPath, StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("Error reading test list file: " + e.getMessage());
            return 1;
        }

        List<TestResult> results = new ArrayList<>();

        // Counts every raw line, including blanks and comments, so the warnings below point at the
        // real line in the file.
        int lineNumber = 0;
        for (String rawLine : lines) {
            lineNumber++;
            String line = rawLine.trim();

            // Skip empty lines and comments
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }

            // Fields are split on runs of whitespace after trimming, so a path containing spaces
            // cannot be written. Any fields after the third are ignored, so "in.xml out.csv PRQ017
            // extra" runs rule PRQ017.
            String[] parts = line.split("\\s+");
            // Malformed lines create no TestResult, so they neither appear in the table nor count
            // as errors.
            if (parts.length < 3) {
                System.err.println("Warning: line " + lineNumber + " is malformed (expected 3 fields): " + rawLine);
                continue;
            }

            String sourcePathStr = parts[0];
            String targetPathStr = parts[1];
            String ruleCode = parts[2];

            Path sourcePath = Paths.get(sourcePathStr);
            Path targetPath = Paths.get(targetPathStr);

            // Only the last path element is reported, so two tests using same-named files in
            // different directories look alike in the table.
            String sourceName = sourcePath.getFileName().toString();
            String targetName = targetPath.getFileName().toString();
            long sourceSize = -1;

            // Read source file size in bytes
            if (Files.exists(sourcePath) && Files.isRegularFile(sourcePath)) {
                try {
                    sourceSize = Files.size(sourcePath);
                } catch (IOException ignore) {
                    // Keep sourceSize as -1 if cannot read
                }
            }

            // The result is added before any check, so each failure below still shows up as a
            // table row with an ERROR status.
            TestResult result = new TestResult(sourceName, sourceSize, targetName, ruleCode);
            results.add(result);

            if (!Files.exists(sourcePath) || !Files.isRegularFile(sourcePath)) {
                result.status = "ERROR: source file not found";
                continue;
            }

            Optional<J7Transformation> ruleOpt = J7TransformationRegistry.findByCode(ruleCode);
            if (ruleOpt.isEmpty()) {
                result.status = "ERROR: rule '" + ruleCode + "' not found";
                continue;
            }

            J7Transformation rule = ruleOpt.get();
            // The description is filled only once the rule is found; earlier failures leave "-".
            result.description = rule.getDescription();

            try {
                byte[] inputBytes = Files.readAllBytes(sourcePath);

                // A false result only produces a warning, and the rule is applied anyway.
                if (!rule.isApplicable(inputBytes)) {
                    System.err.println("Warning: line " + lineNumber + ": rule " + ruleCode + " isApplicable() returned false. Proceeding anyway...");
                }

                // Only apply() is timed, not reading, stats or writing. The integer division
                // truncates, so 1_999_999 ns gives 1 ms.
                long startNs = System.nanoTime();
                byte[] outputBytes = rule.apply(inputBytes, Collections.emptyMap());
                result.elapsedMs = (System.nanoTime() - startNs) / 1_000_000L;

                // Compute processed table stats (result part) based on rule source type
                TableStats stats = computeProcessedTableStats(rule, inputBytes);
                // The metrics describe the parsed input, not the output bytes.
                result.processedColumns = stats.columns;
                result.processedRows = stats.rows;

                // A bare file name has no parent, so it is written relative to the working
                // directory.
                if (targetPath.getParent() != null) {
                    Files.createDirectories(targetPath.getParent());
                }

                Files.write(targetPath, outputBytes);
                // If the write throws, elapsedMs and the processed counts are already set but
                // targetSize stays -1.
                result.targetSize = outputBytes.length;

            } catch (Exception e) {
                // The table status is sanitized, but stderr gets the raw message.
                result.status = "ERROR: " + sanitize(e.getMessage());
                System.err.println("Transformation failed at line " + lineNumber + ": " + e.getMessage());
            }
        }

        printMarkdownTable(results);

        // Exit code 2 whenever any status starts with "ERROR"; malformed lines alone still give 0.
        boolean anyError = results.stream().anyMatch(r -> r.status.startsWith("ERROR"));
        return anyError ? 2 : 0;
    }

    /**
     * Each column is as wide as its widest header or cell. The header, the dash separator and the
     * data rows share those widths, so the pipes line up and the output parses as a Markdown pipe
     * table.
     */
    private static void printMarkdownTable(List<TestResult> results) {
        String H_SRC_NAME = "Source File";
        String H_SRC_SIZE = "Src Size (KB)";
        String H_TGT_NAME = "Target File";
        String H_TGT_SIZE = "Tgt Size (KB)";
        String H_COLS = "Processed Columns";
        String H_ROWS = "Processed Rows";
        String H_DESC = "Transformation";
        String H_TIME = "Time (ms)";
        String H_STATUS = "Status";

        // compute column widths (at least header length)
        int wSrcName = H_SRC_NAME.length();
        int wSrcSize = H_SRC_SIZE.length();
        int wTgtName = H_TGT_NAME.length();
        int wTgtSize = H_TGT_SIZE.length();
        int wCols = H_COLS.length();
        int wRows = H_ROWS.length();
        int wDesc = H_DESC.length();
        int wTime = H_TIME.length();
        int wStatus = H_STATUS.length();

        // Widths are measured with the same formatting helpers that the rows use below, so a
        // padded cell is never shorter than the widest value.
        for (TestResult r : results) {
            wSrcName = Math.max(wSrcName, r.sourceName.length());
            wSrcSize = Math.max(wSrcSize, sizeStr(r.sourceSize).length());
            wTgtName = Math.max(wTgtName, r.targetName.length());
            wTgtSize = Math.max(wTgtSize, sizeStr(r.targetSize).length());
            wCols = Math.max(wCols, colsStr(r.processedColumns).length());
            wRows = Math.max(wRows, rowsStr(r.processedRows).length());
            wDesc = Math.max(wDesc, r.description.length());
            wTime = Math.max(wTime, timeStr(r.elapsedMs).length());
            wStatus = Math.max(wStatus, r.status.length());
        }

        System.out.println();
        // Header
        System.out.println(row(
                pad(H_SRC_NAME, wSrcName),
                pad(H_SRC_SIZE, wSrcSize),
                pad(H_TGT_NAME, wTgtName),
                pad(H_TGT_SIZE, wTgtSize),
                pad(H_COLS, wCols),
                pad(H_ROWS, wRows),
                pad(H_DESC, wDesc),
                pad(H_TIME, wTime),
                pad(H_STATUS, wStatus)
        ));
        // Separator
        System.out.println(row(
                dashes(wSrcName),
                dashes(wSrcSize),
                dashes(wTgtName),
                dashes(wTgtSize),
                dashes(wCols),
                dashes(wRows),
                dashes(wDesc),
                dashes(wTime),
                dashes(wStatus)
        ));
        // Rows
        for (TestResult r : results) {
            System.out.println(row(
                    pad(r.sourceName, wSrcName),
                    pad(sizeStr(r.sourceSize), wSrcSize),
                    pad(r.targetName, wTgtName),
                    pad(sizeStr(r.targetSize), wTgtSize),
                    pad(colsStr(r.processedColumns), wCols),
                    pad(rowsStr(r.processedRows), wRows),
                    pad(r.description, wDesc),
                    pad(timeStr(r.elapsedMs), wTime),
                    pad(r.status, wStatus)
            ));
        }
        System.out.println();

        // Summary
        long ok = results.stream().filter(r -> "OK".equals(r.status)).count();
        long error = results.size() - ok;
        System.out.println("**Total:** " + results.size() + "  |  **OK:** " + ok + "  |  **Errors:** " + error);
        System.out.println();
    }

    private static String row(String... cells) {
        return "| " + String.join(" | ", cells) + " |";
    }

    /**
     * Values are right-padded with spaces and never truncated; a value longer than the width is
     * returned unchanged.
     */
    private static String pad(String value, int width) {
        if (value == null) value = "";
        if (value.length() >= width) return value;
        StringBuilder sb = new StringBuilder(value);
        while (sb.length() < width) sb.append(' ');
        return sb.toString();
    }

    private static String dashes(int width) {
        // Math.max keeps at least one dash per column, though every width is already at least its
        // header length.
        return "-".repeat(Math.max(1, width));
    }

    private static String sizeStr(long size) {
        // Locale.ROOT forces a dot as the decimal separator; 1536 bytes gives "1.50 KB", and a
        // negative size gives "-".
        return size < 0 ? "-" : String.format(Locale.ROOT, "%.2f KB", size / 1024.0);
    }

    private static String colsStr(long cols) {
        return cols < 0 ? "-" : String.valueOf(cols);
    }

    private static String rowsStr(long rows) {
        return rows < 0 ? "-" : String.valueOf(rows);
    }

    private static String timeStr(long ms) {
        return ms < 0 ? "-" : ms + " ms";
    }

    /**
     * Pipes would split a Markdown cell and line breaks would end the row, so they are replaced; a
     * null message becomes "unknown error".
     */
    private static String sanitize(String msg) {
        if (msg == null) return "unknown error";
        // Prevent breaking markdown table
        return msg.replace("|", "/").replace("\n", " ").replace("\r", "");
    }

    /**
     * The source type's enum name is compared case-insensitively. XML and JSON sources are parsed
     * into rows whose first row counts as the header: 4 parsed rows of 3 cells give columns 3 and
     * rows 3, and zero rows give 0/0. A parse exception, a null or other source type, or a null
     * rule falls through to counting lines.
     */
    private static TableStats computeProcessedTableStats(J7Transformation rule, byte[] sourceBytes) {
        TableStats stats = new TableStats();
        if (rule == null) return stats;
        try {
            if (rule.getSourceType() != null) {
                if (rule.getSourceType().name().equalsIgnoreCase("XML")) {
                    List<String[]> rows = TelbetixTableXmlUtils.telbetixTableToRows(sourceBytes);
                    if (!rows.isEmpty()) {
                        stats.columns = rows.getFirst().length;
                        stats.rows = rows.size() - 1L;
                    } else {
                        stats.columns = 0;
                        stats.rows = 0;
                    }
                    return stats;
                } else if (rule.getSourceType().name().equalsIgnoreCase("JSON")) {
                    List<String[]> rows = JsonUtils.telbetixTableToRows(sourceBytes);
                    if (!rows.isEmpty()) {
                        stats.columns = rows.getFirst().length;
                        stats.rows = rows.size() - 1L;
                    } else {
                        stats.columns = 0;
                        stats.rows = 0;
                    }
                    return stats;
                }
            }
        } catch (Exception ignore) {
            // Fallback below for unparseable or unsupported formats
        }
        // Fallback: count the non-empty lines of the source text
        if (sourceBytes == null || sourceBytes.length == 0) {
            stats.columns = 0;
            stats.rows = 0;
            return stats;
        }
        String content = new String(sourceBytes, StandardCharsets.UTF_8);
        // Blank and whitespace-only lines are skipped, so "a,b\n\n c \n" gives rows 2. Columns is
        // always 1 whenever any line remains, since the lines are not split into fields.
        long count = content.lines().map(String::trim).filter(s -> !s.isEmpty()).count();
        stats.columns = count > 0 ? 1 : 0;
        stats.rows = count;
        return stats;
    }

    /**
     * Both counts default to -1, which the report prints as "-".
     */
    private static class TableStats {
        long columns = -1;
        long rows = -1;
    }
}
