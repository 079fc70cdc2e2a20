/*
 * Starts the showcase micro executor with an in-memory note entity, OKNOTE, registered beside the
 * showcase's own OKTST records, and checks the generic entity services through executeFun. The
 * services covered are list, detail, decode, autocomplete, additional columns, tooltip, actions,
 * and the insert, update and delete protocol. Setup seeds TestNoteRepository.NOTES and registers
 * OKNOTE before Main.main runs. The services then read and write that same static map, so a test
 * can check a write directly on it. The executor and map are shared by all tests, so each writing
 * test uses note codes no other test touches.
 */
package com.telbetix.kokos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.entity.TestNote;
import com.telbetix.kokos.entity.TestNoteRepository;
import com.telbetix.kokos.me.showcase.Main;
import com.telbetix.kokos.sdk.entity.EntityRegistry;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The entity FUN services of parts 017 and 024 in a started me-java-showcase: the showcase's
 * OktestRecord rows (registered by EntityManager.init) and a writable note entity registered as a
 * program registers its entities (EntityRegistry).
 */
class EntityServicesTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static int port;

    /**
     * Notes and registration happen before the executor is started, in the singleton
     * EntityRegistry that the running services look entities up in.
     */
    @BeforeAll
    static void start() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        // N1 is seeded with its flag true and N2 with it false; the decode, autocomplete, GET.GER
        // and tooltip checks depend on these two rows.
        TestNoteRepository.NOTES.put("N1", new TestNote("N1", "buy milk", true));
        TestNoteRepository.NOTES.put("N2", new TestNote("N2", "call Anna", false));
        EntityRegistry.getInstance().register("OKNOTE", new TestNote(), new TestNoteRepository());
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    /**
     * Sends a v2 executeFun with object 1 and INPUT and parses the telbetix-json answer.
     */
    private static JsonNode call(String component, String service, String function, String t, String p, String k, String input)
            throws Exception {
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/v2/executeFun",
                MicroExecutorTestSupport.executeFunPayload(component, service, function, t, p, k, input),
                "Accept", "application/telbetix-json").body());
    }

    /**
     * Returns the value of one cell, found by row index and column name; it needs that row and
     * column to exist.
     */
    private static String cell(JsonNode table, int row, String column) {
        return table.get("rows").get(row).get("cells").get(column).get("value").asText();
    }

    /**
     * Gives gravity, then a space, then the text of the first message; the answer must hold at
     * least one message.
     */
    private static String firstMessage(JsonNode structure) {
        return structure.get("messages").get(0).get("gravity").asText() + " " + structure.get("messages").get(0).get("message").asText();
    }

    @Test
    void listFiltersSortsAndPagesInMemory() throws Exception {
        // Three OKTST rows have I/03 equal to 2; sorted by I/01 descending, OFFSET(1) skips the
        // first and LIMIT(2) keeps the next two, while totalItems still counts all three.
        JsonNode page = call("EXB", "KS_202_01B", "LIS", "OG", "", "OKTST",
                "FILTER(OAV(I/03) OPE(EQ) VAL(2)) ORDER_BY(OAV(I/01) ORDER(DESC)) PAGINATION(LIMIT(2) OFFSET(1))");
        assertEquals(2, page.get("rows").size());
        assertEquals("Get repository by class name", cell(page, 0, "I/01"));
        assertEquals("EXB columns declaration order", cell(page, 1, "I/01"));
        assertEquals(3, page.get("meta").get("pagination").get("totalItems").asInt());
        assertEquals("K01", page.get("columns").get(4).get("fill").asText());

        // An empty function lists too; with more than four rows, hasNext is true and the first
        // button holds a FUN whose input carries a CURSOR for the next page.
        JsonNode first = call("EXB", "KS_202_01B", "", "OG", "", "OKTST", "PAGINATION(LIMIT(4))");
        assertEquals(4, first.get("rows").size());
        assertTrue(first.get("meta").get("pagination").get("hasNext").asBoolean());
        String next = first.get("buttons").get(0).get("fun").asText();
        assertTrue(next.contains("CURSOR"), next);
    }

    @Test
    void detailAndDecodeReadOneEntity() throws Exception {
        JsonNode detail = call("EXB", "KS_202_01B", "DET", "OK", "TST", "TST003", "");
        assertEquals("Scan and register repository", cell(detail, 0, "I/01"));
        // An unknown code is a WARNING, not an error.
        assertEquals("WARNING Object not found: OKNOTE N9", firstMessage(call("EXB", "KS_202_01B", "DET", "OK", "NOTE", "N9", "")));

        JsonNode decoded = call("EXB", "KS_202_01B", "DEC", "OK", "NOTE", "N2", "");
        // ESI is "1" when the code exists; for an unknown code it is a single space and not empty.
        assertEquals("1", cell(decoded, 0, "ESI"));
        assertEquals("call Anna", cell(decoded, 0, "DEC"));
        JsonNode missing = call("EXB", "KS_202_01B", "DEC", "OK", "NOTE", "N9", "");
        assertEquals(" ", cell(missing, 0, "ESI"));
    }

    @Test
    void autocompleteMatchesCodeOrDescription() throws Exception {
        // K(Anna) matches N2's description and not its code, and no other note matches, so one
        // child comes back.
        JsonNode nodes = call("TRE", "KS_202_01B", "ACP", "OG", "", "OKNOTE", "K(Anna)");
        assertEquals(1, nodes.get("children").size());
        assertEquals("N2", nodes.get("children").get(0).get("value").asText());
        assertEquals("call Anna", nodes.get("children").get(0).get("decode").asText());
    }

    @Test
    void listAndAutocompleteNeedAnOgObjectAndAKnownEntity() throws Exception {
        // LIS takes the entity from obj1's k in OG form; an OK object is refused before any
        // lookup.
        assertTrue(firstMessage(call("EXB", "KS_202_01B", "LIS", "OK", "TST", "", "")).startsWith("ERROR KS_202_01B requires obj1 in OG form"));
        assertTrue(firstMessage(call("EXB", "KS_202_01B", "LIS", "OG", "", "XXNONE", "")).contains("Entity not found: XXNONE"));
        // A filter on an OAV the entity lacks is reported by name instead of being ignored.
        assertTrue(firstMessage(call("EXB", "KS_202_01B", "LIS", "OG", "", "OKTST", "FILTER(OAV(I/99) OPE(EQ) VAL(1))"))
                .contains("Unable to find OAV: I/99"));
    }

    @Test
    void additionalColumnsListReadAndSearchOavs() throws Exception {
        // LIS.GER gives one child per OAV of the note, four here, with its description as decode.
        JsonNode oavs = call("TRE", "KS_203_06", "LIS.GER", "OG", "", "OKNOTE", "");
        assertEquals(4, oavs.get("children").size());
        assertEquals("Text", oavs.get("children").get(1).get("decode").asText());

        // LIS.FLT searches the OAVs by the FLT text; DON finds I/03.
        JsonNode found = call("TRE", "KS_203_06", "LIS.FLT", "OG", "", "OKNOTE", "FLT(DON)");
        assertEquals("I/03", found.get("children").get(0).get("value").asText());

        // Raw JSON here because GET.GER needs an obj2 naming the OAV, and INPUT is a list of
        // codes, each after a "|".
        JsonNode values = MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/v2/executeFun", """
                {"fun": {"component": "EXB", "service": "KS_203_06", "function": "GET.GER", "obj1": {"t": "OG", "p": "", "k": "OKNOTE"},
                 "obj2": {"t": "OA", "p": "", "k": "I/03"}, "INPUT": "|N2|N1|N7"},
                 "context": {"user": {"sessionId": "s-1", "username": "JOHN", "app": "standard"}, "locale": "en"}}
                """, "Accept", "application/telbetix-json").body());
        // One row per code, in input order: N2's false flag gives a single space, N1's true gives
        // "1", and the unknown N7 keeps its row with an empty value.
        assertEquals(3, values.get("rows").size());
        assertEquals(" ", cell(values, 0, "DESCRI"), "V2SI/NO false");
        assertEquals("1", cell(values, 1, "DESCRI"));
        assertEquals("", cell(values, 2, "DESCRI"), "a code not found keeps its row");
    }

    @Test
    void tooltipAndActionsShowTheEntityActions() throws Exception {
        JsonNode tooltip = call("EXB", "KS_203_07", "MAT.ALL", "OK", "NOTE", "N1", "");
        assertEquals("buy milk", cell(tooltip, 0, "I/02"));
        // The tooltip's first button is the entity's first action as a FUN.
        assertEquals("F(EXB;NOTES;OPN)", tooltip.get("buttons").get(0).get("fun").asText());
        assertEquals("", cell(call("EXB", "KS_203_07", "MAT.ALL", "OK", "NOTE", "N9", ""), 0, "I/02"), "a code with no note gives an empty row");

        // KS_202_01C lists the entity's actions as tree nodes, each carrying the object it acts
        // on.
        JsonNode actions = call("TRE", "KS_202_01C", "", "OK", "NOTE", "N1", "");
        assertEquals("OPN", actions.get("children").get(0).get("value").asText());
        assertEquals("N1", actions.get("children").get(0).get("obj").get("k").asText());
    }

    @Test
    void anUpdateWithAnEmptyCellClearsTheField() throws Exception {
        // I/04 is given as yyyyMMdd text; the update then sends I/04() empty, which must clear the
        // field and not keep the old date.
        call("EXB", "KS_202_01A", "*INSERT", "OG", "", "OKNOTE", "OP(I) BEFORE() AFTER(I/01(N3) I/02(pay rent) I/04(20260101))");
        call("EXB", "KS_202_01A", "*UPDATE", "OG", "", "OKNOTE", "OP(U) BEFORE(I/01(N3) I/02(pay rent) I/04(20260101)) AFTER(I/01(N3) I/02(pay rent) I/04())");
        assertTrue(TestNoteRepository.NOTES.get("N3").getOavValue("I/04").isEmpty());
    }

    @Test
    void theUpdateProtocolInsertsUpdatesAndDeletes() throws Exception {
        // *INIT with P OP(D) builds the form for a delete of N1, so every cell is locked and the
        // one command offered is *DELETE.
        JsonNode init = MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/v2/executeFun", """
                {"fun": {"component": "EXB", "service": "KS_202_01A", "function": "*INIT", "obj1": {"t": "OK", "p": "NOTE", "k": "N1"},
                 "P": "OP(D)"}, "context": {"user": {"sessionId": "s-1", "username": "JOHN", "app": "standard"}, "locale": "en"}}
                """, "Accept", "application/telbetix-json").body());
        assertEquals("buy milk", cell(init, 0, "I/02"));
        assertFalse(init.get("rows").get(0).get("cells").get("I/02").get("isEditable").asBoolean(), "a DELETE form is read-only");
        assertEquals("*DELETE", init.get("setup").get("commands").get(0).get("value").asText());

        JsonNode inserted = call("EXB", "KS_202_01A", "*INSERT", "OG", "", "OKNOTE",
                "OP(I) BEFORE() AFTER(I/01(N5) I/02(water plants) I/03(1))");
        assertEquals("Operation executed successfully", inserted.get("messages").get(0).get("message").asText());
        // The text "1" is read as Boolean TRUE for I/03.
        assertEquals(Boolean.TRUE, TestNoteRepository.NOTES.get("N5").getOavValue("I/03").orElseThrow());

        call("EXB", "KS_202_01A", "*UPDATE", "OG", "", "OKNOTE",
                "OP(U) BEFORE(I/01(N5) I/02(water plants) I/03(1)) AFTER(I/01(N5) I/02(water the plants) I/03( ))");
        assertEquals("water the plants", TestNoteRepository.NOTES.get("N5").getOavValue("I/02").orElseThrow());
        assertEquals(Boolean.FALSE, TestNoteRepository.NOTES.get("N5").getOavValue("I/03").orElseThrow());

        // BEFORE and AFTER differ in I/01, the id, and the update is refused.
        JsonNode idChange = call("EXB", "KS_202_01A", "*UPDATE", "OG", "", "OKNOTE",
                "OP(U) BEFORE(I/01(N5)) AFTER(I/01(N6))");
        assertTrue(firstMessage(idChange).contains("Updating the ID of an entity is not allowed"));

        // Delete takes the note from obj1 in OK form with no INPUT and removes it from the map.
        JsonNode deleted = call("EXB", "KS_202_01A", "*DELETE", "OK", "NOTE", "N5", "");
        assertEquals("INFO", deleted.get("messages").get(0).get("gravity").asText());
        assertFalse(TestNoteRepository.NOTES.containsKey("N5"));

        // OKTST's repository refuses writes, and the refusal comes back as a message.
        JsonNode readOnly = call("EXB", "KS_202_01A", "*INSERT", "OG", "", "OKTST", "OP(I) BEFORE() AFTER(I/05(TST099))");
        assertTrue(firstMessage(readOnly).contains("read-only showcase repository"));
    }
}
