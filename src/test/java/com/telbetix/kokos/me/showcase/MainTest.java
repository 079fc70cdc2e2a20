/*
 * Starts me-java-showcase once on a free port and, before any test runs, takes the list of lines
 * logged for KS_202_01D. call sends a FUN with one object T;P;K and an INPUT through
 * executeFunPayload, asking for the telbetix JSON form, and cell reads one value from a table
 * answer. The tests check the health and swagger routes, then services that read OK/TST records
 * either by code or by class OG/OKTST. The last test expects records to hold the lines logged by
 * the two programs it calls.
 */
package com.telbetix.kokos.me.showcase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.service.KS_202_01D;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * me-java-showcase started through its Main: its routes, and its entity services over the
 * OktestRecord rows, and the two programs that write a record through
 * KS_202_01D, as the stand-in's log shows.
 */
class MainTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static int port;
    private static List<String> records;

    @BeforeAll
    static void start() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
        // The last test expects exactly two lines here, so no other test may write a record
        // through KS_202_01D.
        records = MicroExecutorTestSupport.log(KS_202_01D.class);
    }

    /**
     * t, p and k form the single object; empty strings are passed where there is none.
     */
    private static JsonNode call(String component, String service, String function, String t, String p, String k, String input)
            throws Exception {
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/v2/executeFun",
                MicroExecutorTestSupport.executeFunPayload(component, service, function, t, p, k, input),
                "Accept", "application/telbetix-json").body());
    }

    private static String cell(JsonNode table, int row, String column) {
        return table.get("rows").get(row).get("cells").get(column).get("value").asText();
    }

    @Test
    void startsWithItsRoutes() throws Exception {
        assertEquals(200, MicroExecutorTestSupport.get(port, "/livez").statusCode());
        assertEquals(200, MicroExecutorTestSupport.get(port, "/readyz").statusCode());
        assertEquals(200, MicroExecutorTestSupport.get(port, "/metrics").statusCode());
        // /workz answers 501, while every other route checked answers 200.
        assertEquals(501, MicroExecutorTestSupport.get(port, "/workz").statusCode());
        assertEquals(200, MicroExecutorTestSupport.get(port, "/swagger/index.html").statusCode());
    }

    @Test
    void oavRowReadsOneRecordOrDescribesTheClass() throws Exception {
        // Reads the record with code TST002. The first column is OBJ, filled from I/05, and I/01
        // holds the record's description.
        JsonNode row = call("EXB", "KS_202_01B", "OAV.ROW", "OK", "TST", "TST002", "");
        assertEquals("OBJ", row.get("columns").get(0).get("name").asText());
        assertEquals("I/05", row.get("columns").get(0).get("fill").asText());
        assertEquals("Register explicit repository", cell(row, 0, "I/01"));
        assertEquals("TST002", row.get("rows").get(0).get("cells").get("OBJ").get("obj").get("k").asText());

        // NK01(1) in INPUT removes the fill from the OBJ column.
        JsonNode unsetK01 = call("EXB", "KS_202_01B", "OAV.ROW", "OK", "TST", "TST002", "NK01(1)");
        assertFalse(unsetK01.get("columns").get(0).has("fill"));

        // An unknown code gives a WARNING and no rows, not an error.
        JsonNode missing = call("EXB", "KS_202_01B", "OAV.ROW", "OK", "TST", "NOPE", "");
        assertEquals("WARNING", missing.get("messages").get(0).get("gravity").asText());
        assertEquals(0, missing.get("rows").size());

        // RIS.OAV on class OG/OKTST gives 5 rows with id as the first column, plus a message that
        // the function is deprecated.
        JsonNode descriptors = call("EXB", "KS_202_01B", "RIS.OAV", "OG", "", "OKTST", "");
        assertEquals(5, descriptors.get("rows").size());
        assertEquals("id", descriptors.get("columns").get(0).get("name").asText());
        assertTrue(descriptors.get("messages").get(0).get("message").asText().contains("deprecated"));
    }

    @Test
    void oavGridGivesTheColumnsAndAnEmptyRow() throws Exception {
        // The grid has 5 columns and one row whose values are empty.
        JsonNode grid = call("EXB", "KS_202_01B", "OAV.GRI", "OG", "", "OKTST", "");
        assertEquals(5, grid.get("columns").size());
        assertEquals(1, grid.get("rows").size());
        assertEquals("", cell(grid, 0, "I/01"));
    }

    @Test
    void listGivesEveryRecordAsTableOrTree() throws Exception {
        // An empty function on class OG/OKTST lists all 10 records. Row 9 has FAIL in I/02.
        JsonNode table = call("EXB", "KS_202_01E", "", "OG", "", "OKTST", "");
        assertEquals(10, table.get("rows").size());
        assertEquals(5, table.get("columns").size(), "the OBJ column and the OAVs but the id");
        assertEquals("FAIL", cell(table, 9, "I/02"));

        // Component TRE gives the same records as a tree, one child per record.
        JsonNode tree = call("TRE", "KS_202_01E", "", "OG", "", "OKTST", "");
        assertEquals(10, tree.get("children").size());

        // An object that is not of type OG is answered with an ERROR message.
        JsonNode notOg = call("EXB", "KS_202_01E", "", "OK", "TST", "", "");
        assertEquals("ERROR", notOg.get("messages").get(0).get("gravity").asText());
    }

    @Test
    void decodeTellsWhetherTheObjectExists() throws Exception {
        // DEC.OGG on an existing code gives 4 columns: Esistenza is "1", and Oggetto joins T and P
        // into OKTST.
        JsonNode found = call("EXB", "KS_202_02A", "DEC.OGG", "OK", "TST", "TST004", "");
        assertEquals(4, found.get("columns").size());
        assertEquals("1", cell(found, 0, "Esistenza"));
        assertEquals("OKTST", cell(found, 0, "Oggetto"));

        JsonNode missing = call("EXB", "KS_202_02A", "DEC.OGG", "OK", "TST", "NOPE", "");
        assertEquals("Object not found: OKTST NOPE", missing.get("messages").get(0).get("message").asText());
    }

    @Test
    void theProgramsWriteTheirRecordThroughKs20201d() throws Exception {
        // LOA37_250A returns the ENTRY variables as cells, so VAR2 carries B as its key.
        JsonNode entry = call("EXB", "LOA37_250A", "", "", "", "", "ENTRY(VAR1(A) VAR2(B) VAR3(C))");
        assertEquals("B", entry.get("rows").get(0).get("cells").get("VAR2").get("obj").get("k").asText());
        call("EXB", "MU_250_05C", "", "", "", "", "ENTRY(OBJ_CLASS(OKTST) OBJ_CODE(TST001) DATA(x))");

        // The first record, from LOA37_250A, maps VAR1..VAR3 to I/01..I/03 and also carries I/06.
        // The second, from MU_250_05C, maps class, code and DATA to I/01..I/03.
        assertEquals(2, records.size());
        assertTrue(records.get(0).startsWith("Record E3 "), records.get(0));
        assertTrue(records.get(0).contains("written: DetExe(1) InzDat(I/01(A) I/02(B) I/03(C)"), records.get(0));
        assertTrue(records.get(0).contains("I/06(Field Event)"));
        assertTrue(records.get(1).contains("I/01(OKTST) I/02(TST001) I/03(x)"));
    }
}
