/*
 * Starts the REST API micro executor in this JVM with id me-java-poc-workflow and posts GET.NAM of
 * MU_250_15A with a NAM(...) input. Asked as TRE, the greeting comes back as the k of the first
 * child's object; asked as EXB, it comes back as the k of COL1 in the first row. The tests also
 * check the JNDI factory property the service leaves set and the length rules of the name.
 */
package com.telbetix.kokos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.me.entrypoint.restapi.Main;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.nio.file.Path;

import javax.naming.InitialContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MU_250_15A served by the started com.telbetix.kokos.me.entrypoint.restapi.Main: GET.NAM answers
 * the COBOL example's greeting as a tree node (TRE) or a one-column table (EXB), and its service
 * class has set the JVM's JNDI factory to simple-JNDI.
 */
class MU_250_15ATest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, "me-java-poc-workflow", port, "");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    /**
     * Takes the port and the component; the support builds the payload with the given INPUT and
     * the other fields empty.
     */
    static JsonNode getName(int port, String component, String input) throws Exception {
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/v2/executeFun",
                MicroExecutorTestSupport.executeFunPayload(component, "MU_250_15A", "GET.NAM", "", "", "", input), "Accept", "application/telbetix-json").body());
    }

    @Test
    void getNameAnswersATreeNodeOrATableAndSetsTheJndiFactory() throws Exception {
        JsonNode tree = getName(port, "TRE", "NAM(MARIO ROSSI)");
        assertEquals("HELLO MARIO ROSSI", tree.get("children").get(0).get("obj").get("k").asText(), tree.toString());

        JsonNode table = getName(port, "EXB", "NAM(MARIO)");
        assertEquals("COL1", table.get("columns").get(0).get("name").asText());
        assertEquals("Response", table.get("columns").get(0).get("title").asText());
        assertEquals("HELLO MARIO", table.get("rows").get(0).get("cells").get("COL1").get("obj").get("k").asText());

        // Read after the calls above, so the property set while serving is in place; binding and
        // then looking up shows the factory gives a working context.
        assertEquals("org.osjava.sj.SimpleContextFactory", System.getProperty("java.naming.factory.initial"));
        InitialContext jndi = new InitialContext();
        jndi.bind("cobol", "showcase");
        assertEquals("showcase", jndi.lookup("cobol"));
    }

    @Test
    void theNameIsCutAtItsCobolLengthAndAMissingOneIsSpaces() throws Exception {
        // 35 X's come back as 30, the length the name is cut to, and with no NAM the answer is
        // HELLO with no trailing spaces.
        JsonNode longName = getName(port, "TRE", "NAM(" + "X".repeat(35) + ")");
        assertEquals("HELLO " + "X".repeat(30), longName.get("children").get(0).get("obj").get("k").asText());
        JsonNode noName = getName(port, "TRE", "");
        assertEquals("HELLO", noName.get("children").get(0).get("obj").get("k").asText());
    }
}
