/*
 * Runs J7TransformationRunner's main in a child JVM with an input path and a rule code, and checks
 * the output file written next to the input. It also checks the error path for an unknown rule,
 * which exits 1.
 */
package com.telbetix.kokos.service.j7.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J7TransformationRunnerTest {

    @TempDir
    Path dir;

    @Test
    void writesTheRuleOutputNextToTheInput() throws Exception {
        Path input = Files.writeString(dir.resolve("orders.xml"), MainRun.ORDERS_XML);

        MainRun run = MainRun.of(dir, J7TransformationRunner.class, input.toString(), "PRQ017");

        assertEquals(0, run.exitCode(), run.err());
        // Header from the Colonna Cod values (Txt is not used), then one line per Riga with Fld
        // split on '|', ending in CRLF.
        assertEquals("COD,DES\r\nA01,Bolts\r\nA02,Nuts\r\n", Files.readString(dir.resolve("orders.csv")));
    }

    @Test
    void reportsAnUnknownRuleAndListsTheKnownOnes() throws Exception {
        Path input = Files.writeString(dir.resolve("orders.xml"), MainRun.ORDERS_XML);

        MainRun run = MainRun.of(dir, J7TransformationRunner.class, input.toString(), "NOPE");

        assertEquals(1, run.exitCode());
        assertTrue(run.err().contains("J7 Transformation rule not found: NOPE"), run.err());
        // Besides the error on stderr, the known rules are listed on stdout with their input and
        // output formats.
        assertTrue(run.out().contains("PRQ017 (XML -> CSV)"), run.out());
    }
}
