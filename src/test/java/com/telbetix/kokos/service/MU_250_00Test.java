/*
 * Starts the workflow proof-of-concept micro executor and checks the MU_250_00 registration
 * service over executeFun. *INIT must answer a form panel whose submit button carries the STR.REG
 * FUN with the form fields as input. Each STR.REG with a valid mail address must call LOA40_SI and
 * WF_180_00 in a set order, which the recorded call log shows. A bad or empty address must stop
 * before any of those calls.
 */
package com.telbetix.kokos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.me.entrypoint.restapi.Main;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MU_250_00 served by the started me-java-poc-workflow: *INIT shows the registration panel; STR.REG
 * creates the entity (LOA40_SI IMP.DAT), starts the workflow (WF_180_00 STR.WF) and publishes its
 * event (WF_180_00 PUB.EV), as the log of the stand-ins LOA40_SI and WF_180_00 shows.
 */
class MU_250_00Test {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static int port;
    /**
     * Filled by the two services in call order since start; the tests compare it as a whole, so
     * its content builds up across the STR.REG calls.
     */
    private static List<String> log;

    @BeforeAll
    static void start() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, "me-java-poc-workflow", port, "");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
        log = MicroExecutorTestSupport.log(LOA40_SI.class, WF_180_00.class);
    }

    /**
     * Every call targets EXB MU_250_00 with an empty object 1; only the function and INPUT vary.
     */
    private static JsonNode call(String function, String input) throws Exception {
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/v2/executeFun",
                MicroExecutorTestSupport.executeFunPayload("EXB", "MU_250_00", function, "", "", "", input), "Accept", "application/telbetix-json").body());
    }

    @Test
    void initShowsTheRegistrationPanel() throws Exception {
        JsonNode panel = call("*INIT", "");
        List<String> columns = new ArrayList<>();
        panel.get("columns").forEach(column -> columns.add(column.get("name").asText()));
        // Column order matters: three form fields, then the submit button.
        assertEquals(List.of("NAME_FORM", "SURNAME_FORM", "EMAIL_FORM", "NEW_SUBMIT"), columns);
        assertEquals("Email", panel.get("columns").get(2).get("title").asText());
        JsonNode submit = panel.get("rows").get(0).get("cells").get("NEW_SUBMIT");
        assertEquals("BTN", submit.get("shape").asText());
        assertEquals("Submit", submit.get("value").asText());
        // [NAME_FORM] and the other bracketed names stand for the field values; they fill I/02 to
        // I/04 of STR.REG's input when the button is pressed.
        assertEquals("F(EXB;MU_250_00;STR.REG) INPUT (I/02([NAME_FORM]) I/03([SURNAME_FORM]) I/04([EMAIL_FORM]))",
                submit.get("fun").asText());
    }

    @Test
    void eachRegistrationCreatesItsEntityStartsItsWorkflowAndPublishesTheEventAndOneWithoutEmailNone() throws Exception {
        // A successful registration answers with no messages at all.
        assertNull(call("STR.REG", "I/02(Mario) I/03(Rossi) I/04(mario.rossi@example.com)").get("messages"));
        assertNull(call("STR.REG", "I/02(Anna) I/03(Bianchi) I/04(anna@test.org)").get("messages"));
        String event = "Event published: Name(_Registrazione_referente_Creazione) Key(1)";
        // Per registration: the entity with a code counting up (…41, …42) and I/05 inactive added
        // to the data, the workflow started with that code as Id and Type taken from the mail
        // domain before its dot, and the same event published.
        List<String> calls = List.of(
                "Entity CFWF1800041 created: DetExe(1) InzDat(I/02(Mario) I/03(Rossi) I/04(mario.rossi@example.com)I/05(inactive))",
                "Workflow started: Workflow(registrazione-referente-workflow) Id(CFWF1800041) Name(Mario) Surname(Rossi)"
                        + " Email(mario.rossi@example.com) Type(example)", event,
                "Entity CFWF1800042 created: DetExe(1) InzDat(I/02(Anna) I/03(Bianchi) I/04(anna@test.org)I/05(inactive))",
                "Workflow started: Workflow(registrazione-referente-workflow) Id(CFWF1800042) Name(Anna) Surname(Bianchi)"
                        + " Email(anna@test.org) Type(test)", event);
        assertEquals(calls, log);

        // The Email field left empty: the mail domain can't be taken, so nothing is created or started.
        JsonNode noEmail = call("STR.REG", "I/02(Luca) I/03(Verdi) I/04()");
        assertEquals("ERROR", noEmail.get("messages").get(0).get("gravity").asText());
        // An unchanged log shows that neither service was called for the empty address.
        assertEquals(calls, log);
    }

    @Test
    void anEmailWithoutAtSignOrWithoutDotInItsDomainAnswersInvalidEmail() throws Exception {
        // One address has no at sign, and the other has a domain with no dot; both must be
        // rejected with the same message.
        for (String email : new String[] {"mario.rossi.example.com", "mario@localhost"}) {
            assertEquals("Invalid email in registration data",
                    call("STR.REG", "I/02(Mario) I/03(Rossi) I/04(" + email + ")").at("/messages/0/message").asText());
        }
    }
}
