/*
 * Starts an in-memory MongoDB server and the showcase micro executor in a fresh home, then drives
 * its batch services over HTTP and checks which scheduled FUNs really ran. Setup writes a two-step
 * flow YAML, an apps.yaml that gives the app standard the library holding it, and an executor
 * config with two batch threads. Each test sends executeFun through call, reads the first message
 * through message, and waits in awaitRun for the code it put in object 1 to appear in
 * BATCH_TEST_SVC.RUNS. The random ID added to every code keeps one run's jobs and rows apart from
 * those of earlier runs.
 */
package com.telbetix.kokos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.telbetix.kokos.config.KokosConfiguration;
import com.telbetix.kokos.dao.MaterializedFunRowBatchDAO;
import com.telbetix.kokos.me.showcase.Main;
import com.telbetix.kokos.quartz.QuartzSchedulerService;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * me-java-showcase with a batch section: the Quartz scheduler on PostgreSQL (BATCH_PGSQL_URI, set
 * by the build for the tests) fires cron and one-shot FUNs, flows run each FUN of their YAML, and
 * the batch log, flow log and cron job entities list what ran (MongoDB: mongo-java-server on the
 * standard document data source's address).
 */
class BatchServicesTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Template of the FUN every schedule runs; %s becomes the k of object 1, so each case can wait
     * for its own code. For example, RUN.formatted("CRN-ab12cd34") gives F(EXB;BATCH_TEST_SVC;RUN)
     * 1(;;CRN-ab12cd34).
     */
    private static final String RUN = "F(EXB;BATCH_TEST_SVC;RUN) 1(;;%s)";
    /**
     * The first eight characters of a random UUID, so cron job names in the persistent job store
     * differ from run to run, and list filters on these names match exactly one row.
     */
    private static final String ID = UUID.randomUUID().toString().substring(0, 8);
    private static MongoServer mongo;
    /**
     * Chosen once before the config is written, so the config and every call use the same port.
     */
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // Bound before the executor starts, on the address the document data source connects to;
        // every Mongo-backed list in these tests reads this empty in-memory store.
        mongo = new MongoServer(new MemoryBackend());
        mongo.bind("127.0.0.1", 27017);
        Path home = MicroExecutorTestSupport.newHome();
        // The flow file must lie in SCP_A11 of a library of the app; FLU.ESE later finds it by the
        // k flowtest.
        Path flows = Files.createDirectories(home.resolve("libs/testlib/SCP_A11"));
        // The flow lists two FUNs, FLW1 and FLW2, with stopOnError true; the flow test expects one
        // message per entry, so adding an entry changes that count.
        Files.writeString(flows.resolve("flowtest.yaml"), "fun:\n  - " + RUN.formatted("FLW1-" + ID) + "\n  - "
                + RUN.formatted("FLW2-" + ID) + "\nsetup:\n  stopOnError: true\n");
        // Without this mapping, the app standard would have no library, and the v3 flow call could
        // not resolve flowtest.yaml.
        Files.writeString(home.resolve("etc/kokos/apps.yaml"), "libs:\n  testlib:\n    path: " + home.resolve("libs/testlib")
                + "\napps:\n  standard:\n    libs: [testlib]\n");
        port = MicroExecutorTestSupport.freePort();
        // The extra config gives the batch section two threads, so a one-shot and a cron job can
        // run side by side.
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "batch:\n  threadCount: 2\n");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    @AfterAll
    static void stop() throws Exception {
        // The job store outlives the test: a cron job left by a failed run would fire in later ones.
        QuartzSchedulerService.getInstance().deleteCronJob("CRN-" + ID, "standard");
        // The server stops only after the cron job is deleted.
        mongo.shutdownNow();
    }

    /**
     * Builds the v2 payload from component, service, function and object 1 plus the INPUT string;
     * the Accept header asks for the telbetix-json form, whose messages, rows and children the
     * tests read.
     */
    private static JsonNode call(String component, String service, String function, String t, String p, String k, String input)
            throws Exception {
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/v2/executeFun",
                MicroExecutorTestSupport.executeFunPayload(component, service, function, t, p, k, input),
                "Accept", "application/telbetix-json").body());
    }

    /**
     * Joins the gravity and text of the first message, e.g. "INFO CronJob CRN-ab12cd34 created";
     * it needs at least one message, otherwise get returns null and the chained call throws.
     */
    private static String message(JsonNode structure) {
        return structure.get("messages").get(0).get("gravity").asText() + " " + structure.get("messages").get(0).get("message").asText();
    }

    /**
     * Schedules fire on scheduler threads, so this polls every 200 ms for up to 20 s, then fails
     * with "<code> did not run" or returns the value recorded for the code.
     */
    private static String awaitRun(String code) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!BATCH_TEST_SVC.RUNS.containsKey(code) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue(BATCH_TEST_SVC.RUNS.containsKey(code), code + " did not run");
        return BATCH_TEST_SVC.RUNS.get(code);
    }

    @Test
    void aCronJobFiresItsFunUntilItIsDeleted() throws Exception {
        // The cron 0/1 * * * * ? fires every second, so one firing happens well within awaitRun's
        // 20 s.
        String name = "CRN-" + ID;
        assertEquals("INFO CronJob " + name + " created", message(call("FBK", "KS_194_04B", "SET.CRN", "", "", "",
                "NAME(" + name + ") CRON(0/1 * * * * ?) ENV(standard) FUN(" + RUN.formatted(name) + ")")));
        // The recorded value names the service and function followed by "+", which marks a run
        // that went through the batch executor.
        assertTrue(awaitRun(name).startsWith("BATCH_TEST_SVC.RUN+"), "runs as a batch execution");

        // The cron job entity list, filtered on I/02 equal to the job name, must hold just this
        // job, and its I/05 cell must carry the FUN text unchanged.
        JsonNode cronJobs = call("EXB", "KS_202_01B", "LIS", "OG", "", "OKCRNJOB", "FILTER(OAV(I/02) OPE(EQ) VAL(" + name + "))");
        assertEquals(1, cronJobs.get("rows").size());
        assertEquals(RUN.formatted(name), cronJobs.get("rows").get(0).get("cells").get("I/05").get("value").asText());

        assertEquals("INFO CronJob " + name + " deleted", message(call("FBK", "KS_194_04B", "DEL.CRN", "", "", "",
                "NAME(" + name + ") ENV(standard)")));
        // After the delete, the same filter finds no row, so the entity list reflects the job
        // store.
        assertEquals(0, call("EXB", "KS_202_01B", "LIS", "OG", "", "OKCRNJOB", "FILTER(OAV(I/02) OPE(EQ) VAL(" + name + "))")
                .get("rows").size());
        // A second delete of the same name has nothing to remove, and it answers with an ERROR
        // naming the job and its group.
        assertTrue(message(call("FBK", "KS_194_04B", "DEL.CRN", "", "", "", "NAME(" + name + ") ENV(standard)"))
                .startsWith("ERROR CronJob " + name + " in group standard not found"));
    }

    @Test
    void aCronJobNeedsItsParametersAndAValidCron() throws Exception {
        // The bad cron text is echoed back in the error; the second call leaves out NAME, which is
        // checked too.
        assertEquals("ERROR Invalid cron expression: every day", message(call("FBK", "KS_194_04B", "SET.CRN", "", "", "",
                "NAME(X" + ID + ") CRON(every day) ENV(standard) FUN(" + RUN.formatted("X") + ")")));
        assertEquals("ERROR NAME is required", message(call("FBK", "KS_194_04B", "SET.CRN", "", "", "",
                "CRON(0 0 1 * * ?) ENV(standard) FUN(" + RUN.formatted("X") + ")")));
    }

    @Test
    void aOneShotFunRunsAfterItsDelayStoredOrInMemory() throws Exception {
        String stored = "GPE-" + ID;
        // DLY(3) holds the FUN back for three seconds; with persistence on, it goes to the stored
        // job store as a pending job.
        assertEquals("INFO One time execution scheduled", message(call("FBK", "KS_194_04B", "ONE.SHT", "", "", "",
                "FUN(" + RUN.formatted(stored) + ") DLY(3)")));
        JsonNode pending = call("EXB", "KS_194_04B", "LST.GPE", "", "", "", "");
        // The last row of LST.GPE is read as the job just scheduled; its group is GPE, its user is
        // the caller of the payload, and its delay is 3.
        JsonNode row = pending.get("rows").get(pending.get("rows").size() - 1).get("cells");
        assertTrue(row.get("code").get("value").asText().startsWith("BATCH_TEST_SVC.RUN+"));
        assertEquals("GPE", row.get("group").get("value").asText());
        assertEquals("JOHN", row.get("usr").get("value").asText());
        assertEquals("3", row.get("dly").get("value").asText());
        // This holds only while the list call above takes less than the three-second delay.
        assertFalse(BATCH_TEST_SVC.RUNS.containsKey(stored), "not before its delay");
        awaitRun(stored);

        // A global setting of the running executor: with it off, ONE.SHT keeps the job in memory,
        // so DLY(0) runs it at once; the setting is restored at the end for the other tests.
        KokosConfiguration.getInstance().getBatch().setPersistence(false);
        String inMemory = "MEM-" + ID;
        call("FBK", "KS_194_04B", "ONE.SHT", "", "", "", "FUN(" + RUN.formatted(inMemory) + ") DLY(0)");
        awaitRun(inMemory);
        // DLY is optional: without it the FUN runs at once
        String noDelay = "NOD-" + ID;
        assertEquals("INFO One time execution scheduled", message(call("FBK", "KS_194_04B", "ONE.SHT", "", "", "",
                "FUN(" + RUN.formatted(noDelay) + ")")));
        awaitRun(noDelay);
        KokosConfiguration.getInstance().getBatch().setPersistence(true);
    }

    @Test
    void aFlowRunsEachFunOfItsYamlAndIsLogged() throws Exception {
        // Through v3: the context's app, whose library holds SCP_A11/flowtest.yaml, is the one of apps.yaml.
        String auth = Base64.getEncoder().encodeToString("{\"sessionId\": \"s-3\", \"username\": \"JOHN\"}"
                .getBytes(StandardCharsets.UTF_8));
        JsonNode result = MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/standard/v3/executeFun",
                "{\"component\": \"FBK\", \"service\": \"KS_194_05\", \"function\": \"FLU.ESE\", \"obj1\": {\"t\": \"\", \"p\": \"\", \"k\": \"flowtest\"}}",
                "Accept", "application/telbetix-json", "X-Data-Auth", auth).body());
        // One message per FUN of the YAML, numbered from 1, each with the FUN and its outcome.
        assertEquals(2, result.get("messages").size());
        assertEquals("1: " + RUN.formatted("FLW1-" + ID) + " ---> INFO: SUCCESS", result.get("messages").get(0).get("message").asText());
        // Waiting for the second step proves the flow went past the first.
        awaitRun("FLW2-" + ID);

        // The Mongo store is new each run, so the flow name alone finds one flow log row; I/08 is
        // its status, and I/06 is 100 once both steps are done.
        JsonNode flows = call("EXB", "KS_202_01B", "LIS", "OG", "", "OKFLWLOG", "FILTER(OAV(I/03) OPE(EQ) VAL(flowtest))");
        assertEquals(1, flows.get("rows").size());
        assertEquals("COMPLETED", flows.get("rows").get(0).get("cells").get("I/08").get("value").asText());
        assertEquals("100", flows.get("rows").get(0).get("cells").get("I/06").get("value").asText());

        // Without k there is no flow to look up, and the service answers with an ERROR instead of
        // running anything.
        assertTrue(message(call("FBK", "KS_194_05", "FLU.ESE", "", "", "", "")).startsWith("ERROR No flow specified"));
    }

    @Test
    void theBatchLogListsDecodesAndCompletesTheFunExecutions() throws Exception {
        // The execution is written straight to data_shared.fun_executions, so the test checks only
        // how the batch log entity reads it and not how a run writes it.
        try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:27017")) {
            client.getDatabase("data_shared").getCollection("fun_executions").insertOne(new Document("jobId", "JOB-" + ID)
                    .append("fun", RUN.formatted("LOG")).append("status", "COMPLETED").append("progress", 100));
        }
        JsonNode logs = call("EXB", "KS_202_01B", "LIS", "OG", "", "OKBCHLOG", "FILTER(OAV(I/02) OPE(EQ) VAL(JOB-" + ID + "))");
        assertEquals(1, logs.get("rows").size());
        // The I/01 value of the listed row is the entity code that the autocomplete and the
        // tooltip must both return.
        String id = logs.get("rows").get(0).get("cells").get("I/01").get("value").asText();

        // Autocomplete on the job id must find the same record as the list.
        JsonNode found = call("TRE", "KS_202_01B", "ACP", "OG", "", "OKBCHLOG", "K(JOB-" + ID + ")");
        assertEquals(id, found.get("children").get(0).get("value").asText());

        // The tooltip reads the record by its code, given in OK BCHLOG form, and shows the stored
        // status.
        JsonNode tooltip = call("EXB", "KS_203_07", "MAT.ALL", "OK", "BCHLOG", id, "");
        assertEquals("COMPLETED", tooltip.get("rows").get(0).get("cells").get("I/08").get("value").asText());
    }

    /**
     * A table with a single empty row, which is enough for the DAO to store one batch.
     */
    private static TelbetixDataTable oneRowTable() {
        TelbetixDataTable table = new TelbetixDataTable();
        table.getRows().add(new TelbetixDataRow());
        return table;
    }

    @Test
    void streamingMaterializedRowsFailsWhenTheirConsumerFails() {
        MaterializedFunRowBatchDAO dao = new MaterializedFunRowBatchDAO();
        dao.persistTableResult("MAT-" + ID, oneRowTable());
        // The consumer's failure must reach the caller as an IllegalStateException instead of
        // being swallowed while the rows stream.
        assertThrows(IllegalStateException.class, () -> dao.streamRows("MAT-" + ID, row -> {
            throw new IllegalStateException("downstream write failed");
        }));
    }

    @Test
    void aMaterializedRowBatchIsStampedWithTheRealTimeInAnyZone() {
        MaterializedFunRowBatchDAO dao = new MaterializedFunRowBatchDAO();
        TimeZone zone = TimeZone.getDefault();
        // The persist runs in a zone eight hours off; the finally restores the default so later
        // tests in the JVM keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        try {
            dao.persistTableResult("TTL-" + ID, oneRowTable());
        } finally {
            TimeZone.setDefault(zone);
        }
        Date stored = dao.findBatchesByJobKey("TTL-" + ID).first().getDate("lastExecution");
        // A timestamp shifted by the zone would be hours away and fail the 60 s window.
        assertTrue(Math.abs(stored.getTime() - System.currentTimeMillis()) < 60_000, stored + " is not now");
    }
}
