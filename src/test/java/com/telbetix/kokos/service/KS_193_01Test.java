/*
 * Drives the KS_193_01 FUN through a started micro executor against a PdiServer whose jobs each
 * run for 1.5 s. startAll starts that server, points PDI_URL at it and then starts the executor.
 * run and runAndWait are shared with the Pentaho variant of this test. The tests cover starting,
 * polling and listing jobs, and the error messages for an unknown job id and for empty input.
 */
package com.telbetix.kokos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.entrypoint.restapi.Main;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.pdi.PdiServer;

/**
 * KS_193_01 through a started micro executor with the default engine (Hop), against the engine
 * stand-in that PDI_URL points at.
 */
class KS_193_01Test {

    static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The server is kept in a field so runAndWait can check the parameters the job received.
     */
    static PdiServer engine;
    static int port;

    /** Starts the engine stand-in (jobs run for 1.5 s) and an ME; run by each engine's test. */
    static void startAll() throws Exception {
        var home = MicroExecutorTestSupport.newHome();
        int enginePort = MicroExecutorTestSupport.freePort();
        engine = new PdiServer(1500).start(enginePort);
        // PDI_URL is set before the executor starts, so the executor's calls reach this local
        // server.
        System.setProperty("PDI_URL", "http://127.0.0.1:" + enginePort);
        port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    @BeforeAll
    static void start() throws Exception {
        startAll();
    }

    /**
     * Each call posts a v2 executeFun for component EXB with empty object fields, and the INPUT
     * string carries every argument.
     */
    static JsonNode run(String function, String input) throws Exception {
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/v2/executeFun",
                MicroExecutorTestSupport.executeFunPayload("EXB", "KS_193_01", function, "", "", "", input), "Accept", "application/telbetix-json").body());
    }

    /** RUN.JOB, then JOB.STS until the job has finished ("1" while it runs, "0" after); the job's id. */
    static String runAndWait() throws Exception {
        // RUN.JOB answers the new job's id as the decode of its first child node.
        String id = run("RUN.JOB", "JOB_NAME(load) PARAMETERS(DAY(2024-01-31))").get("children").get(0).get("decode").asText();
        assertEquals(Map.of("DAY", "2024-01-31"), engine.job(id).parameters());
        // Right after starting, the 1.5 s job is still running, so its status is 1.
        assertEquals("1", run("JOB.STS", "JOB_NAME(load) JOB_ID(" + id + ")").get("children").get(0).get("decode").asText());
        String status = "1";
        // The loop polls at most 50 times, 100 ms apart, which is about 5 s of waiting for a job
        // that takes 1.5 s. A status still at 1 after that fails the check below.
        for (int i = 0; i < 50 && status.equals("1"); i++) {
            Thread.sleep(100);
            status = run("JOB.STS", "JOB_NAME(load) JOB_ID(" + id + ")").get("children").get(0).get("decode").asText();
        }
        assertEquals("0", status);
        return id;
    }

    @Test
    void runsPollsAndListsAJob() throws Exception {
        String id = runAndWait();
        // The second job is started without waiting, so it is still active when ONLY_ACT(Y) is
        // listed below.
        run("RUN.JOB", "JOB_NAME(other) PARAMETERS()");
        // JOB_NAME takes several names separated by semicolons, and ONLY_ACT(N) includes finished
        // jobs, so both jobs are listed.
        JsonNode all = run("JOB.LIS", "JOB_NAME(load; other) ONLY_ACT(N)");
        assertEquals(2, all.get("rows").size());
        JsonNode first = all.get("rows").get(0).get("cells");
        assertEquals(id, first.get("JOBID").get("value").asText());
        assertEquals("Finished", first.get("JOBSTATUS").get("value").asText());
        assertTrue(first.get("JOBURL").get("value").asText().endsWith("/hop/workflowStatus/?name=load&id=" + id));
        JsonNode active = run("JOB.LIS", "ONLY_ACT(Y)");
        // Only the other job is still within its 1.5 s run, so it is the one active row.
        assertEquals(1, active.get("rows").size());
        assertEquals("other", active.get("rows").get(0).get("cells").get("JOBNAME").get("value").asText());
    }

    @Test
    void anUnknownJobOrNoInputIsAnError() throws Exception {
        assertEquals("Error getting job status on PDI server",
                run("JOB.STS", "JOB_NAME(load) JOB_ID(no-such-id)").get("messages").get(0).get("message").asText());
        // RUN.JOB with empty INPUT answers an error message instead of starting a job.
        assertEquals("PDI call data has not been passed in the input field.",
                run("RUN.JOB", "").get("messages").get(0).get("message").asText());
    }
}
