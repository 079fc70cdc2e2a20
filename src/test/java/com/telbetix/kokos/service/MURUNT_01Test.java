/*
 * Checks MURUNT_01 of me-rpgle-smeuperp, which runs one FUN on an expected and an actual endpoint
 * and compares the two answers. The setup starts two child micro executors, each in its own JVM
 * and home. Their HELLO programs send a greeting and then Bye, and the greetings differ only as
 * Hello against Hallo. Their ports then go into the MURUNT_01 settings of the executor under test,
 * which is started in this JVM. Tests post FUN.CMP, which answers a table of the difference count,
 * the diff and any errors, and FUN.DIFF, which answers an HTML page.
 */
package com.telbetix.kokos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.me.Main;
import com.telbetix.kokos.me.configuration.MURUNT_01Configuration;
import com.telbetix.kokos.me.configuration.MicroExecutorConfiguration;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MURUNT_01 of me-rpgle-smeuperp comparing a FUN on two other me-rpgle-smeuperp, each in a JVM of its
 * own, whose HELLO programs say different things.
 */
class MURUNT_01Test {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static int port;
    private static int expectedPort;
    private static int actualPort;

    @BeforeAll
    static void start() throws Exception {
        // The endpoints start first because their ports are formatted into the main executor's
        // settings below.
        expectedPort = endpoint("Hello");
        actualPort = endpoint("Hallo");
        Path home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        Files.writeString(home.resolve("etc/kokos/apps.yaml"), "libs:\n  app:\n    path: " + home + "\napps:\n  standard:\n    libs: [app]\n");
        // The two %d take expectedPort and then actualPort in that order, so swapping the
        // arguments would swap which greeting counts as expected.
        MicroExecutorTestSupport.writeMeConfig(home, "me-rpgle-smeuperp", port, """
                services:
                  MURUNT_01:
                    expectedEndpointHost: http://127.0.0.1:%d
                    expectedEndpointApp: standard
                    expectedEndpointUsername: JOHN
                    expectedEndpointPassword: secret
                    expectedEndpointDevice: TEST
                    actualEndpointHost: http://127.0.0.1:%d
                    actualEndpointApp: standard
                    actualEndpointUsername: JOHN
                    actualEndpointPassword: secret
                    actualEndpointDevice: TEST
                """.formatted(expectedPort, actualPort));
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    /** Starts an ME whose program HELLO answers a message starting with the greeting. */
    private static int endpoint(String greeting) throws Exception {
        Path home = Files.createTempDirectory("kokos-endpoint");
        int endpointPort = MicroExecutorTestSupport.freePort();
        Files.createDirectories(home.resolve("lib/JASRC"));
        // The greeting lands inside a quoted RPG literal; the program sends it and then Bye
        // through £JAX_AMES, so the two endpoints' answers differ in one message.
        Files.writeString(home.resolve("lib/JASRC/HELLO.rpgle"), """
                dcl-ds £JAXDSMSG;
                  £JAXMGRA char(10) inz('INFO');
                  £JAXMTXT varchar(256) inz('%s');
                  £JAXMMOD char(10) inz('PN');
                end-ds;
                call '£JAX_AMES';
                parm £JAXDSMSG;
                £JAXMTXT = 'Bye';
                call '£JAX_AMES';
                parm £JAXDSMSG;
                *INLR = *ON;
                """.formatted(greeting));
        Files.createDirectories(home.resolve("etc/kokos"));
        Files.writeString(home.resolve("etc/kokos/apps.yaml"), "libs:\n  app:\n    path: " + home.resolve("lib") + "\napps:\n  standard:\n    libs: [app]\n");
        MicroExecutorTestSupport.writeMeConfig(home, "me-rpgle-smeuperp", endpointPort, "");
        // Runs Main in a separate JVM with this home and no extra environment, so each endpoint
        // keeps its own static state and settings.
        MicroExecutorTestSupport.startChild(home, Map.of(), Main.class.getName(), endpointPort);
        return endpointPort;
    }

    private static JsonNode compare(String function, String p) throws Exception {
        String fun = MAPPER.writeValueAsString(Map.of("component", "EXB", "service", "MURUNT_01", "function", function,
                "INPUT", "F(EXB;HELLO;RUN)", "P", p));
        // The user travels as base64 JSON in the X-Data-Auth header rather than in the body.
        String user = Base64.getEncoder().encodeToString(MAPPER.writeValueAsBytes(Map.of("sessionId", "s-1", "username", "JOHN")));
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/standard/v3/executeFun", fun,
                "Accept", "application/telbetix-json", "X-Data-Auth", user).body());
    }

    private static String cell(JsonNode answer, String name) {
        return answer.get("rows").get(0).get("cells").get(name).get("value").asText();
    }

    @Test
    void funCmpCountsTheDifferencesOfTheTwoAnswers() throws Exception {
        // Dropping debugInfo leaves only the first message differing, so the count is 1 and the
        // diff shows Hello removed and Hallo added.
        JsonNode answer = compare("FUN.CMP", "JSON_FILTERS(debugInfo)");
        assertEquals("1", cell(answer, "NUM_DIFF"), answer.toString());
        assertTrue(cell(answer, "DIFF").contains("-    \"message\" : \"Hello\""), cell(answer, "DIFF"));
        assertTrue(cell(answer, "DIFF").contains("+    \"message\" : \"Hallo\""));
        assertEquals(2, answer.get("columns").size(), "no ERRORS column");
        // Also dropping message leaves nothing that differs, so the count falls to 0.
        assertEquals("0", cell(compare("FUN.CMP", "JSON_FILTERS(debugInfo,message)"), "NUM_DIFF"), "the differing property filtered out");
    }

    @Test
    void funDiffAnswersTheDifferencesAsHtml() throws Exception {
        // NUM_MAX_LINE_DIFF_HTM(1) allows one changed line: the deleted Hello row is drawn and the
        // added Hallo line is only counted as 1 more.
        JsonNode answer = compare("FUN.DIFF", "JSON_FILTERS(debugInfo) NUM_MAX_LINE_DIFF_HTM(1)");
        String html = answer.get("children").get(0).get("value").asText();
        assertTrue(html.contains("<title>MURUNT_01 - F(EXB;HELLO;RUN)</title>"), answer.toString());
        assertTrue(html.contains("<tr class=\"del\">") && html.contains("Hello"), html);
        assertTrue(html.contains("1 more changed lines not shown"), "the added line is past the one allowed");
    }

    @Test
    void anEndpointThatFailsIsReportedAndWrongSettingsAreRefused() throws Exception {
        // This settings object is the one the running executor in this JVM uses, so changing it
        // changes later calls; the finally block puts the host and device back for the other
        // tests.
        MURUNT_01Configuration settings = (MURUNT_01Configuration) MicroExecutorConfiguration.getInstance().getService(MURUNT_01.class.getName());
        String actualHost = settings.getActualEndpointHost();
        try {
            // A fresh free port has nothing listening, so the actual call fails; FUN.CMP still
            // answers a row, with the failure in its ERRORS cell, and FUN.DIFF lists it as an err
            // item.
            settings.setActualEndpointHost("http://127.0.0.1:" + MicroExecutorTestSupport.freePort());
            JsonNode answer = compare("FUN.CMP", "");
            assertTrue(answer.get("rows").get(0).get("cells").get("ERRORS").get("value").get(0).asText().startsWith("actual endpoint"), answer.toString());
            String html = compare("FUN.DIFF", "").get("children").get(0).get("value").asText();
            assertTrue(html.contains("<li class=\"err\">"), html);

            // An ftp host and a blank device are refused with one message naming both settings.
            settings.setActualEndpointHost("ftp://nowhere");
            settings.setExpectedEndpointDevice("");
            JsonNode refused = compare("FUN.CMP", "");
            String message = refused.get("messages").get(0).get("message").asText();
            assertTrue(message.contains("actualEndpointHost is invalid") && message.contains("expectedEndpointDevice is blank"), refused.toString());
        } finally {
            settings.setActualEndpointHost(actualHost);
            // Restores the device to TEST, the value written in the settings at startup.
            settings.setExpectedEndpointDevice("TEST");
        }
    }
}
