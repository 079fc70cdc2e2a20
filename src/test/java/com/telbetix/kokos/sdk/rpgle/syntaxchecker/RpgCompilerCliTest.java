/*
 * Runs the RPG syntax-check command-line tool end to end. Each test writes two source folders
 * under a JUnit temporary directory and passes them as the -d option, joined by the platform path
 * separator. It then reads either the tab-separated log named by -l or the events sent to a
 * callback. The log should hold a header row, one row for a program that passes, and one row for
 * each error of a program that fails. Option problems reach the callback's onError, and onEnd
 * follows them.
 */
package com.telbetix.kokos.sdk.rpgle.syntaxchecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The syntax-check tool over two source folders, one holding a program with an error.
 */
class RpgCompilerCliTest {

    @TempDir
    Path dir;

    /**
     * Writes GOOD.rpgle, which assigns the declared A, and BAD.rpgle, which assigns an undeclared
     * B, each in a JASRC folder, then returns both roots joined by File.pathSeparator (':' on
     * Unix, ';' on Windows). Calling it twice in one test, as the filter test does, rewrites the
     * same files, since createDirectories accepts existing folders.
     */
    private String sources() throws Exception {
        Files.writeString(Files.createDirectories(dir.resolve("one/JASRC")).resolve("GOOD.rpgle"), "dcl-s A char(5);\nA = 'x';\n");
        Files.writeString(Files.createDirectories(dir.resolve("two/JASRC")).resolve("BAD.rpgle"), "dcl-s A char(5);\nB = 'x';\n");
        return dir.resolve("one") + File.pathSeparator + dir.resolve("two");
    }

    @Test
    void mainWritesOneRowPerProgramAndOnePerError() throws Exception {
        Path log = dir.resolve("logs/check.tsv");
        RpgCompilerCli.main(new String[]{"-d", sources(), "-l", log.toString()});
        List<String> rows = Files.readAllLines(log);
        // Three rows are expected: the header, the passing GOOD program and the single error of
        // BAD.
        assertEquals(3, rows.size(), String.join("\n", rows));
        assertTrue(rows.get(0).startsWith("Program path\tPassed\tSource Id\t"));
        assertTrue(rows.get(0).contains("ErrorType\tSuggestions\tErrorId"), "the default options factory adds its columns");
        String good = rows.stream().filter(row -> row.contains("GOOD.rpgle")).findFirst().orElseThrow();
        String bad = rows.stream().filter(row -> row.contains("BAD.rpgle")).findFirst().orElseThrow();
        assertEquals("true", good.split("\t")[1]);
        // String.split drops trailing empty strings, so this also fails if the passed row leaves
        // its last columns empty.
        assertEquals(rows.get(0).split("\t").length, good.split("\t").length, "a passed row has a cell under each header");
        String[] error = bad.split("\t");
        assertEquals("false", error[1]);
        assertEquals("BAD", error[2]);
        assertEquals("2", error[4], "the start line of the error");
        assertEquals("B = 'x';", error[8]);
        assertTrue(error[9].contains("B is not defined") && !error[9].contains("Position("), error[9]);
        assertEquals("Unknown", error[10]);
    }

    @Test
    void aFilterChoosesTheProgramsAndAMissingOptionIsReported() throws Exception {
        Path log = dir.resolve("filtered.tsv");
        // In Java source "GOOD\\..*" is the regular expression GOOD\..*, which matches GOOD.rpgle
        // but not BAD.rpgle, so the log holds the header and one row. The empty anonymous callback
        // keeps every default method of RpgSyntaxCheckerCallback.
        new RpgCompilerCli(List.of("-d", sources(), "-l", log.toString(), "-fr", "GOOD\\..*")).exec(new RpgSyntaxCheckerCallback() {
        });
        assertEquals(2, Files.readAllLines(log).size());

        List<String> errors = new ArrayList<>();
        // -x is unknown, and this run also gives no -l, so only containment of the -x message is
        // checked.
        new RpgCompilerCli(List.of("-d", sources(), "-x")).exec(new RpgSyntaxCheckerCallback() {
            @Override
            public void onError(String error) {
                errors.add(error);
            }
        });
        assertTrue(errors.contains("-x is not supported"), errors.toString());
    }

    @Test
    void aMissingLogPathIsReportedAndEndsTheRun() throws Exception {
        List<String> events = new ArrayList<>();
        // The exact list means that without -l the two usage lines are the only errors, and onEnd
        // comes once, after them.
        new RpgCompilerCli(List.of("-d", sources())).exec(new RpgSyntaxCheckerCallback() {
            @Override
            public void onError(String error) {
                events.add(error);
            }

            @Override
            public void onEnd() {
                events.add("end");
            }
        });
        assertEquals(List.of("Missing logs path option:", "-l <logs_path>: where logs_path is path of log file containing errors", "end"), events);
    }
}
