package com.telbetix.kokos.me;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.me.configuration.MURUNT_01Configuration;
import com.telbetix.kokos.me.configuration.MicroExecutorConfiguration;
import com.telbetix.kokos.service.MURUNT_01;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * me-rpgle-smeuperp started through its Main: health routes, the MURUNT_01 settings of its YAML, the
 * /COPY routines run through MULANG_07 and the standard programs' replacements called through
 * KS_191_02 (the app standard: one library, its tables on PostgreSQL).
 */
class MainTest {

    static final ObjectMapper MAPPER = new ObjectMapper();
    static Path home;
    static int port;

    /** An RPG program calling the scans of CKO, G75 and G90 in one job, so each keeps its position between calls. */
    static final String SEQ = """
            dcl-ds £JAXDSMSG;
              £JAXMGRA char(10) inz('INFO');
              £JAXMTXT varchar(256);
              £JAXMMOD char(10) inz('PN');
            end-ds;
            dcl-s £CKOFU char(3) inz('SCA');
            dcl-s £CKOME char(3) inz('POS');
            dcl-s £CKOL char(10) inz('*LIBL');
            dcl-s £CKOT char(10) inz('*PGM');
            dcl-s £CKON char(10) inz('AB*');
            dcl-s £CKOR zoned(1:0);
            dcl-s £G75FU char(3) inz('RIT');
            dcl-s £G75ME char(5) inz('INI');
            dcl-s £G75NF char(10) inz('QILEGEN');
            dcl-ds £G75DS;
              £G75CO char(256);
              £G75MB char(10);
            end-ds;
            dcl-s £G90FU char(3) inz('LET');
            dcl-s £G90ME char(5) inz('SETLL');
            dcl-s £G90SO char(256) inz('Lib(app)Fil(SRC)Mem(MAIN)');
            dcl-s £G90WK char(64) inz('  1');
            dcl-s £G90MS char(4);
            call 'B£GCKO2';
            parm £CKOFU;
            parm £CKOME;
            parm £CKOL;
            parm £CKOT;
            parm £CKON;
            parm £CKOR;
            £CKOME = 'LET';
            call 'B£GCKO2';
            parm £CKOFU;
            parm £CKOME;
            parm £CKOL;
            parm £CKOT;
            parm £CKON;
            parm £CKOR;
            £JAXMTXT = £CKON;
            call 'B£GCKO2';
            parm £CKOFU;
            parm £CKOME;
            parm £CKOL;
            parm £CKOT;
            parm £CKON;
            parm £CKOR;
            £JAXMTXT = £JAXMTXT + ' ' + £CKON;
            call 'B£GCKO2';
            parm £CKOFU;
            parm £CKOME;
            parm £CKOL;
            parm £CKOT;
            parm £CKON;
            parm £CKOR;
            £JAXMTXT = £JAXMTXT + ' ' + £CKOR;
            call '£JAX_AMES';
            parm £JAXDSMSG;
            call 'B£G75G';
            parm £G75FU;
            parm £G75ME;
            parm £G75NF;
            parm £G75DS;
            £JAXMTXT = £G75MB;
            £G75ME = 'ALL';
            call 'B£G75G';
            parm £G75FU;
            parm £G75ME;
            parm £G75NF;
            parm £G75DS;
            £JAXMTXT = £JAXMTXT + ' ' + £G75MB;
            call '£JAX_AMES';
            parm £JAXDSMSG;
            call 'B£G90G';
            parm £G90FU;
            parm £G90ME;
            parm £G90SO;
            parm £G90WK;
            £JAXMTXT = £G90SO;
            £G90ME = 'READ';
            call 'B£G90G';
            parm £G90FU;
            parm £G90ME;
            parm £G90SO;
            parm £G90WK;
            £JAXMTXT = £JAXMTXT + '|' + £G90SO;
            call 'B£G90G';
            parm £G90FU;
            parm £G90ME;
            parm £G90SO;
            parm £G90WK;
            £JAXMTXT = £JAXMTXT + '|' + £G90SO;
            call '£JAX_AMES';
            parm £JAXDSMSG;
            *INLR = *ON;
            """;

    @BeforeAll
    static void start() throws Exception {
        home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        Path lib = Files.createDirectories(home.resolve("lib"));
        Files.createDirectories(lib.resolve("QILEGEN"));
        // AB1 and AB2 match the AB* scan in SEQ while XY1 does not, so SEQ's first message is "AB1
        // AB2 1": two LET reads give the names, and a third sets £CKOR to 1.
        for (String program : new String[]{"AB1", "AB2", "XY1"}) {
            Files.writeString(lib.resolve("QILEGEN/" + program + ".rpgle"), "return;\n");
        }
        Files.createDirectories(lib.resolve("SRC"));
        // The expected rows are: the ::TIT line gives "first", the include pulls in PART's
        // "included", and "last +" joins the next line into "last line".
        Files.writeString(lib.resolve("SRC/MAIN.txt"), "::TIT first\n::I.INC.MBR Fil(SRC)Mem(PART)\nlast +\nline\n");
        Files.writeString(lib.resolve("SRC/PART.txt"), "included\n");
        Files.createDirectories(lib.resolve("JASRC"));
        // SEQ is stored here and run later as the FUN EXB SEQ RUN.
        Files.writeString(lib.resolve("JASRC/SEQ.rpgle"), SEQ);
        Files.writeString(lib.resolve("data_source_definition.yaml"), """
                PG:
                  type: RELATIONAL_DATABASE
                  uri: postgresql://127.0.0.1:5432/test
                  username: postgres
                  driver: org.postgresql.Driver
                """);
        // The '*' name sends every table to the PG data source declared above.
        Files.writeString(lib.resolve("table_definition.yaml"), "tables:\n  - names: ['*']\n    dataSourceId: PG\n");
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
             Statement sql = db.createStatement()) {
            // The view goes first, because PostgreSQL refuses to drop a table that a view still
            // depends on.
            sql.execute("DROP VIEW IF EXISTS TABELY1L");
            sql.execute("DROP TABLE IF EXISTS TABDS00F, TABEL00F");
            // Comments are removed up to the end of the line before splitting on ';', so a ';'
            // inside a comment can't split a statement, and empty pieces are skipped. The path is
            // relative, so the test must run from the module root.
            for (String statement : Files.readString(Path.of("src/main/resources/scripts/tables.sql")).replaceAll("--.*", "").split(";")) {
                if (!statement.isBlank()) {
                    sql.execute(statement);
                }
            }
            sql.execute("INSERT INTO TABDS00F VALUES ('TA', 'TABEL00F', ''), ('TB', 'TABEL00F', '1'), ('B£2', 'TABEL00F', '')");
            // TB holds X under both the blank and C01 subsets but Y only under blank; the tests
            // expect "Company X" for X and "Blank Y" for Y.
            sql.execute("INSERT INTO TABEL00F (TTSETT, TTSUBS, TTELEM, TTDESC, TTLIBE) VALUES ('TA', '', 'E1', 'First', 'L1'),"
                    + " ('TA', '', 'E3', 'Third', 'L3'), ('TB', '', 'X', 'Blank X', ''), ('TB', 'C01', 'X', 'Company X', ''),"
                    + " ('TB', '', 'Y', 'Blank Y', ''), ('B£2', '', '*', 'Settings', 'ITAC01  ')");
        }
        // The application standard uses lib app, and the URL path /api/standard/ names it.
        Files.writeString(home.resolve("etc/kokos/apps.yaml"), """
                libs:
                  app:
                    path: %s
                apps:
                  standard:
                    libs: [app]
                """.formatted(lib));
        // These two values are read back in startsWithHealthRoutesSwaggerAndTheMurunt01Settings.
        MicroExecutorTestSupport.writeMeConfig(home, "me-rpgle-smeuperp", port, """
                services:
                  MURUNT_01:
                    expectedEndpointHost: http://127.0.0.1:9
                    numMaxLineDiffInHtmlVersion: 7
                """);
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    /** Runs a FUN through /api/standard/v3/executeFun as JOHN. */
    static JsonNode fun(String component, String service, String function, String t, String p, String k, String input) throws Exception {
        // Object one is sent as obj1 with t, p and k, and the parameters as INPUT.
        String fun = MAPPER.writeValueAsString(Map.of("component", component, "service", service, "function", function,
                "obj1", Map.of("t", t, "p", p, "k", k), "INPUT", input));
        // The X-Data-Auth header is Base64 JSON naming JOHN, with expiresAt set one hour
        // (3_600_000 ms) ahead.
        String user = Base64.getEncoder().encodeToString(MAPPER.writeValueAsBytes(Map.of("sessionId", "s-1", "username", "JOHN",
                "expiresAt", String.valueOf(System.currentTimeMillis() + 3_600_000))));
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/standard/v3/executeFun", fun,
                "Accept", "application/telbetix-json", "X-Data-Auth", user).body());
    }

    /** Calls the program through KS_191_02 with the entry parameters given: the one row of its outputs. */
    static JsonNode program(String program, String entry) throws Exception {
        // Object one is OJ/PGM with the program's name, and the entry parameters are wrapped in
        // ENTRY(...).
        JsonNode answer = fun("EXB", "KS_191_02", "", "OJ", "PGM", program, "ENTRY(" + entry + ")");
        assertTrue(answer.has("rows"), answer.toString());
        return answer.get("rows").get(0).get("cells");
    }

    static String cell(JsonNode cells, String name) {
        // Trimmed, since fixed-length character fields come back padded with blanks.
        return cells.get(name).get("value").asText().trim();
    }

    @Test
    void startsWithHealthRoutesSwaggerAndTheMurunt01Settings() throws Exception {
        assertEquals(200, MicroExecutorTestSupport.get(port, "/livez").statusCode());
        assertEquals(200, MicroExecutorTestSupport.get(port, "/swagger/index.html").statusCode());
        MURUNT_01Configuration settings = (MURUNT_01Configuration) MicroExecutorConfiguration.getInstance().getService(MURUNT_01.class.getName());
        assertEquals("http://127.0.0.1:9", settings.getExpectedEndpointHost());
        assertEquals(7, settings.getNumMaxLineDiffInHtmlVersion());
    }

    @Test
    void ks19102CallsTheProgramOfObjectOne() throws Exception {
        // 31/01/2025 plus one day gives 2025-02-01 with '-' as separator, 20250201 as a number,
        // and Saturday, "Sabato". 31/02/2025 is no date, so the return code becomes 1.
        JsonNode cells = program("B£DAT8", "£DA8IA(31/01/2025) £DA8IF(*DMYY) £DA8OF(*YYMD) £DA8SP(-) £DA8A1(SG) £DA8QY(1)");
        assertEquals("2025-02-01", cell(cells, "£DA8OA"), cells.toString());
        assertEquals("20250201", cell(cells, "£DA8ON"));
        assertEquals("Sabato", cell(cells, "£DA8DG"));
        assertEquals("", cell(cells, "£DA8RC"));
        assertEquals("1", cell(program("B£DAT8", "£DA8IA(31/02/2025) £DA8IF(*DMYY)"), "£DA8RC"), "no such date");
    }

    @Test
    void mulang07RunsCopiesListsThemAndTellsWhichAreDoped() throws Exception {
        // 20240228 plus two days in a leap year gives 01/03/2024 as *DMYY with '/', which is day
        // 31+29+1 = 61 of the year. IOTHER is not among the copy's outputs, so no column comes
        // from it.
        JsonNode da8 = fun("INP", "MULANG_07", "ESE.EST", "MB", "QILEGEN", "£DA8", "IDA8IN(20240228) IDA8A1(SG) IDA8QY(2) IDA8OF(*DMYY) IDA8SP(/) IOTHER(x)");
        JsonNode cells = da8.get("rows").get(0).get("cells");
        assertEquals("01/03/2024", cell(cells, "£DA8OA"), da8.toString());
        assertEquals("61", cell(cells, "£DA8GA"));
        assertTrue(da8.get("columns").findValuesAsText("name").stream().allMatch(name -> name.startsWith("£DA8")), "only the outputs of the copy's scp.cfg");
        JsonNode g54 = fun("INP", "MULANG_07", "ESE.EST", "MB", "QILEGEN", "£G54", "IG54FU(TSM) IG54ME(I31)").get("rows").get(0).get("cells");
        // I31 returns the current epoch milliseconds, which are accepted within one minute of the
        // test's clock.
        assertTrue(Math.abs(Long.parseLong(cell(g54, "£G54I3")) - System.currentTimeMillis()) < 60_000, g54.toString());
        assertEquals("00000000", cell(g54, "£G54DT"));
        // A copy that does not exist answers with an ERROR message instead of rows.
        assertEquals("ERROR", fun("INP", "MULANG_07", "ESE.EST", "MB", "QILEGEN", "£NOPE", "").get("messages").get(0).get("gravity").asText());

        // IS.DOP answers "1" for £DA8 and an empty value for a copy that does not exist.
        assertEquals("1", fun("TRE", "MULANG_07", "IS.DOP", "MB", "QILEGEN", "£DA8", "").get("children").get(0).get("value").asText());
        assertEquals("", fun("TRE", "MULANG_07", "IS.DOP", "MB", "QILEGEN", "£NOPE", "").get("children").get(0).get("value").asText());
        JsonNode list = fun("TRE", "MULANG_07", "LIS.DOP", "", "", "", "");
        assertTrue(list.findValuesAsText("value").containsAll(java.util.List.of("£DA8", "£RITES", "£JOHNDOE", "£G90", "£CKO")), list.toString());
    }

    @Test
    void theWiredTablesAndTheTablesOfRites() throws Exception {
        // With GES on *CNOJ, the element *PGM gives "Programma" and indicator 35 as "0", while
        // NONE sets it to "1". CTR on sector ZZ gives XRETCD "N".
        JsonNode wired = program("B£AR14", "XFUNFU(GES) §RITST(*CNOJ) §RITEL(*PGM)");
        assertEquals("Programma", cell(wired, "§RITDS"), wired.toString());
        assertEquals("0", cell(wired, "§RIT35"));
        assertEquals("N", cell(program("B£AR14", "XFUNFU(CTR) §RITST(ZZ)"), "XRETCD"));
        assertEquals("1", cell(program("B£AR14", "XFUNFU(GES) §RITST(*CNOJ) §RITEL(NONE)"), "§RIT35"));

        // E2 is not seeded, so reading next after E1 gives E3, positioning at E2 and reading lands
        // on E3 ("Third"), and reading next after E3 sets indicator 35 to "1".
        JsonNode read = program("B£AR10", "£RITST(TA) £RITEL(E1)");
        assertEquals("First", cell(read, "£RITDS"), read.toString());
        assertEquals("L1", cell(read, "£RITLI"));
        assertEquals("0", cell(read, "£RIT35"));
        assertEquals("E3", cell(program("B£AR10", "£RITST(TA) £RITRS(L) £RITEL(E1)"), "£RITEL"), "read next");
        assertEquals("Third", cell(program("B£AR10", "£RITST(TA) £RITRS(P) £RITEL(E2)"), "£RITDS"), "position and read");
        assertEquals("1", cell(program("B£AR10", "£RITST(TA) £RITRS(L) £RITEL(E3)"), "£RIT35"), "nothing after the last");
        assertEquals("Company X", cell(program("B£AR10", "£RITST(TB) £RITEL(X)"), "£RITDS"), "the assumed company's element first");
        assertEquals("Blank Y", cell(program("B£AR10", "£RITST(TB) £RITEL(Y)"), "£RITDS"), "else the blank one");
        assertEquals("File", cell(program("B£AR10", "£RITST(*CNOJ) £RITEL(*FILE)"), "£RITDS"), "a wired sector");
    }

    @Test
    void theOtherStandardProgramsCalledAsPrograms() throws Exception {
        assertEquals("A", cell(program("B£CRI0", "£CRIFU(A)"), "£CRIFU"));
        assertEquals("B", cell(program("B£CRI1", "£CRIFU(B)"), "£CRIFU"));
        assertEquals("V", cell(program("B£G91G", "£G91VV(V)"), "£G91VV"));
        // The call returns "*LDA" once trimmed, which means the text after it is blanked by RE.
        assertEquals("*LDA", cell(program("B£G00A", "£G00FU(DA) £G00ME(RE) £G00DA(*LDA      old)"), "£G00DA"), "RE is blanked, TE stays");
        JsonNode now = program("B£G54G", "£G54FU(TSM) £G54ME(UTC)");
        // A 14-character timestamp, with the date field left as eight zeros.
        assertEquals(14, cell(now, "£G54TS").length(), now.toString());
        assertEquals("00000000", cell(now, "£G54DT"));

        assertEquals("1", cell(program("B£G75G", "£G75FU(RIT) £G75ME(BAD) £G75NF(QILEGEN)"), "£G7535"), "an unknown method");

        // The messages come in the order of SEQ's three £JAX_AMES calls: the CKO scan, the G75
        // members, and the G90 rows joined by '|'.
        JsonNode messages = fun("EXB", "SEQ", "RUN", "", "", "", "").get("messages");
        assertEquals("AB1 AB2 1", messages.get(0).get("message").asText(), messages.toString());
        assertEquals("AB1 AB2", messages.get(1).get("message").asText(), "the members of QILEGEN");
        assertEquals("first|included|last line", messages.get(2).get("message").asText(), "rows, the include followed, + joined");
    }
}
