package com.telbetix.kokos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * KS_193_01 with PDI_ENGINE=PENTAHO (set by the pom's "pentaho-engine" test run): the Pentaho
 * caller against the same engine stand-in; its list has no process URL column.
 */
class KS_193_01PentahoTest {

    @BeforeAll
    static void start() throws Exception {
        // An assumption failing in @BeforeAll skips the whole class, so outside the pentaho-engine
        // run no engine or executor is started.
        assumeTrue("PENTAHO".equals(System.getenv("PDI_ENGINE")), "runs in the pentaho-engine test run");
        KS_193_01Test.startAll();
    }

    @Test
    void runsPollsAndListsAJob() throws Exception {
        // The same start, run and poll as the Hop test, through the Pentaho caller.
        String id = KS_193_01Test.runAndWait();
        JsonNode list = KS_193_01Test.run("JOB.LIS", "JOB_NAME(load) ONLY_ACT(N)");
        // Four columns: the Pentaho list has no JOBURL.
        assertEquals(4, list.get("columns").size());
        assertEquals(id, list.get("rows").get(0).get("cells").get("JOBID").get("value").asText());
        assertFalse(list.get("rows").get(0).get("cells").has("JOBURL"));
        assertEquals("Error getting job status on PDI server",
                KS_193_01Test.run("JOB.STS", "JOB_NAME(load) JOB_ID(no-such-id)").get("messages").get(0).get("message").asText());
    }
}
