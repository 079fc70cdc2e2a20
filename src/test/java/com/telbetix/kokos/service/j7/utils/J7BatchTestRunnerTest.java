/*
 * Runs J7BatchTestRunner's main in a child JVM via MainRun, with the temporary folder as working
 * directory. The list file holds source, target and rule on each line. The tests check the
 * converted files, the Markdown report on stdout and the exit code: 0 when every line passes, 2
 * when a line fails, 1 when the list file is missing.
 */
package com.telbetix.kokos.service.j7.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J7BatchTestRunnerTest {

    @TempDir
    Path dir;

    @Test
    void runsEachLineAndReportsItsStatsInAMarkdownTable() throws Exception {
        Files.writeString(dir.resolve("orders.xml"), MainRun.ORDERS_XML);
        // The line starting with '#' is not counted as a test, and the target sits in a subfolder
        // out that the runner creates.
        Files.writeString(dir.resolve("ok.txt"), "# source target rule\norders.xml out/orders.csv PRQ017\n");

        MainRun run = MainRun.of(dir, J7BatchTestRunner.class, "ok.txt");

        assertEquals(0, run.exitCode(), run.err());
        assertTrue(Files.exists(dir.resolve("out/orders.csv")));
        // Processed columns and rows come from the source table: 2 columns, 2 rows.
        assertTrue(run.out().matches("(?s).*\\| orders\\.xml +\\| [0-9.]+ KB +\\| orders\\.csv +\\| [0-9.]+ KB +\\| 2 +\\| 2 +\\| Telbetix table XML to CSV.*\\| OK .*"), run.out());
        assertTrue(run.out().contains("**Total:** 1  |  **OK:** 1  |  **Errors:** 0"), run.out());
    }

    @Test
    void exitsWith2WhenALineFailsAnd1WithoutAListFile() throws Exception {
        Files.writeString(dir.resolve("orders.xml"), MainRun.ORDERS_XML);
        // One good line, one with an unknown rule and one with a missing source; the good line
        // still runs, so a failing line does not stop the list.
        Files.writeString(dir.resolve("list.txt"), "orders.xml orders.csv PRQ017\norders.xml x.json NOPE\nmissing.xml m.csv PRQ017\n");

        MainRun failed = MainRun.of(dir, J7BatchTestRunner.class, "list.txt");
        // absent.txt is never written, so the runner stops before running any line.
        MainRun missing = MainRun.of(dir, J7BatchTestRunner.class, "absent.txt");

        assertEquals(2, failed.exitCode());
        assertTrue(failed.out().contains("ERROR: rule 'NOPE' not found"), failed.out());
        assertTrue(failed.out().contains("ERROR: source file not found"), failed.out());
        assertTrue(failed.out().contains("**Total:** 3  |  **OK:** 1  |  **Errors:** 2"), failed.out());
        assertEquals(1, missing.exitCode());
        // This error goes to stderr, while line errors appear in the report on stdout.
        assertTrue(missing.err().contains("test list file not found"), missing.err());
    }
}
