/*
 * Starts the example micro executor once, inside this JVM, on a free port with a fresh home, and
 * posts FUN requests as JSON to /api/v2/executeFun. The EXE.TOOL tests put the tool class name in
 * obj1's key, the method name in obj2's key and a PARAMS structure in INPUT. They then check
 * either the values RecordingTool received or an ERROR message. The server runs in the same JVM,
 * so the tests can read static state such as RecordingTool.RECEIVED and namedTypeInitialized
 * directly. The last two tests call the SDK_TEST_025 service, once to solve formulas and once to
 * substitute variables under an Italian locale.
 */
package com.telbetix.kokos.sdk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.entrypoint.restapi.Main;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Through a started me-java-example: a tool method run by EXE.TOOL of the SDK's SDKToolService
 * (named by its class), the Formula tool and FormulaUtil, and the variable manager.
 */
class ToolsFormulasAndVariablesTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Set once in start and shared by every request.
     */
    private static int port;
    /**
     * Written only by NamedType's static initializer.
     */
    private static boolean namedTypeInitialized;

    /** A class that no tool method takes. */
    static class NamedType {
        static {
            // NamedType.class, used below, does not initialize the class, so this line runs only
            // if the server initializes NamedType while it handles the type name.
            namedTypeInitialized = true;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        // Writes the configuration with the example's ME id and the chosen port, which start then
        // waits on while Main.main runs in this process.
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    /**
     * The arguments are inserted into the JSON by formatted without escaping, so they must not
     * contain quotes or backslashes. The username JOHN and the locale set here are what the
     * variable test expects to see resolved.
     */
    private static JsonNode run(String component, String service, String function, String obj1, String obj2, String input, String locale) throws Exception {
        String payload = """
                {"fun": {"component": "%s", "service": "%s", "function": "%s",
                         "obj1": {"t": "", "p": "", "k": "%s"}, "obj2": {"t": "", "p": "", "k": "%s"}, "INPUT": "%s"},
                 "context": {"user": {"sessionId": "s-1", "username": "JOHN", "app": "standard"}, "locale": "%s"}}
                """.formatted(component, service, function, obj1, obj2, input, locale);
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/v2/executeFun", payload,
                "Accept", "application/telbetix-json").body());
    }

    @Test
    void exeToolRunsTheNamedToolMethodWithItsTypedParameters() throws Exception {
        // Compares the whole of the static RECEIVED list, so it relies on the list being empty
        // when this test runs.
        JsonNode answer = run("FBK", SDKToolService.class.getName(), "EXE.TOOL", RecordingTool.class.getName(), "record",
                "PARAMS(TYPES(STRING;INTEGER;BOOLEAN) VALUES(abc;42;true))", "en");
        assertTrue(answer.path("messages").isEmpty(), answer.toString());
        assertEquals(List.of("abc", 42, true), RecordingTool.RECEIVED);
    }

    @Test
    void exeToolReadsTypesAfterValuesThatNameThem() throws Exception {
        RecordingTool.RECEIVED.clear();
        try {
            // VALUES comes before TYPES, and the first value holds a space and the word TYPES. It
            // must still arrive as the single string "ALL TYPES". The list is cleared before and
            // after so other tests see it empty.
            JsonNode answer = run("FBK", SDKToolService.class.getName(), "EXE.TOOL", RecordingTool.class.getName(), "record",
                    "PARAMS(VALUES(ALL TYPES;42;true) TYPES(STRING;INTEGER;BOOLEAN))", "en");
            assertTrue(answer.path("messages").isEmpty(), answer.toString());
            assertEquals(List.of("ALL TYPES", 42, true), RecordingTool.RECEIVED);
        } finally {
            RecordingTool.RECEIVED.clear();
        }
    }

    @Test
    void exeToolRefusesAClassThatIsNoToolAndTheServiceNameMustBeAService() throws Exception {
        // java.lang.String with length is refused as a tool. java.lang.String in the service
        // position is refused as a service.
        JsonNode notATool = run("FBK", SDKToolService.class.getName(), "EXE.TOOL", "java.lang.String", "length",
                "PARAMS(TYPES(STRING) VALUES(x))", "en");
        assertEquals("ERROR", notATool.get("messages").get(0).get("gravity").asText());
        JsonNode notAService = run("FBK", "java.lang.String", "EXE.TOOL", "", "", "", "en");
        assertEquals("ERROR", notAService.get("messages").get(0).get("gravity").asText());
    }

    @Test
    void exeToolTakesNoTypeThatTheToolMethodDoesNotDeclare() throws Exception {
        // The first declared type is the NamedType class name with value {}. record declares a
        // String there, so an error is expected without NamedType ever being initialized.
        JsonNode answer = run("FBK", SDKToolService.class.getName(), "EXE.TOOL", RecordingTool.class.getName(), "record",
                "PARAMS(TYPES(" + NamedType.class.getName() + ";INTEGER;BOOLEAN) VALUES({};42;true))", "en");
        assertEquals("ERROR", answer.at("/messages/0/gravity").asText(), answer.toString());
        assertFalse(namedTypeInitialized);
    }

    @Test
    void formulasAreSolvedThroughTheFormulaFun() throws Exception {
        // Expected for the first row: VALUE holds the resolved text, VALUE2 a map from formula to
        // result, and VALUE3 the formula text unchanged.
        JsonNode cells = run("EXB", "SDK_TEST_025", "FORMULA", "", "", "", "en").get("rows").get(0).get("cells");
        assertEquals("RAGSOC of CLI001", cells.get("VALUE").get("value").asText());
        assertEquals("{CN.CLI002.RAGSOC=RAGSOC of CLI002}", cells.get("VALUE2").get("value").asText());
        assertEquals("CN.CLI003.RAGSOC", cells.get("VALUE3").get("value").asText());
    }

    @Test
    void variablesOfTheFunUserEntityAndCacheAreResolvedAndMessagesTranslated() throws Exception {
        // Expected mapping: &OG.FU gives the service SDK_TEST_025, &AM.UT the user JOHN, &OA.NAME
        // becomes CNCLI/C01.NAME, &G00.KEY becomes "cached KEY", and &IN.TEXT2 gives the TEXT2
        // input "two".
        JsonNode cells = run("EXB", "SDK_TEST_025", "VARS", "K1", "",
                "TEXT(&OG.FU by &AM.UT, &OA.NAME, &G00.KEY, &IN.TEXT2) TEXT2(two)", "it-IT").get("rows").get(0).get("cells");
        assertEquals("SDK_TEST_025 by JOHN, CNCLI/C01.NAME, cached KEY, two", cells.get("VALUE").get("value").asText());
        assertEquals("A grid is required", cells.get("VALUE2").get("value").asText());
    }
}
