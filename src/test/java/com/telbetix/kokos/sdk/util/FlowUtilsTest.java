/*
 * Starts an in-memory MongoDB server and a micro executor in a child JVM whose document datasource
 * URI points at it. An apps.yaml gives the standard app a library holding two SCP_A11 flow files.
 * Tests post FUNs to /api/standard/v3 routes, then read flow_executions or fun_executions in
 * data_shared directly through a MongoClient. Both resume tests empty flow_executions and insert
 * FAILED records before calling SDK_002_SVC RESUME. The batch test polls because its job may
 * complete after the HTTP response.
 */
package com.telbetix.kokos.sdk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.telbetix.kokos.sdk.entrypoint.restapi.Main;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.function.Supplier;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Flows of SCP_A11 scripts on an ME (its own JVM, whose standard document database is this test's
 * MongoDB): a flow that stops on error (run by KS_194_05, FLU.ESE) tracked as failed in
 * flow_executions, a failed flow resumed from its last step, and a batch FUN tracked in
 * fun_executions.
 */
class FlowUtilsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static MongoServer mongo;
    private static MongoClient client;
    /**
     * The data_shared database, which the assertions read and the records are inserted into.
     */
    private static MongoDatabase database;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        mongo = new MongoServer(new MemoryBackend());
        // bind() with no arguments listens on a port chosen at run time, so the URI is built from
        // the bound address.
        String mongoUri = "mongodb://127.0.0.1:" + mongo.bind().getPort();
        client = MongoClients.create(mongoUri);
        database = client.getDatabase("data_shared");

        Path home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        // The flow files go under libs/flows/SCP_A11, and apps.yaml below names libs/flows as the
        // library path.
        Path flows = Files.createDirectories(home.resolve("libs/flows/SCP_A11"));
        // With stopOnError, the A step succeeds, FAIL fails and the C step should not run.
        Files.writeString(flows.resolve("FAILING.yaml"), """
                setup: {stopOnError: true}
                fun:
                  - "F(EXB;SDK_002_SVC;STEP) 1(;;A)"
                  - "F(EXB;SDK_002_SVC;FAIL)"
                  - "F(EXB;SDK_002_SVC;STEP) 1(;;C)"
                """);
        // With retry set, a FAILED record of this flow can be resumed. It has two steps, A and B.
        Files.writeString(flows.resolve("RETRY.yaml"), """
                setup: {retry: true}
                fun:
                  - "F(EXB;SDK_002_SVC;STEP) 1(;;A)"
                  - "F(EXB;SDK_002_SVC;STEP) 1(;;B)"
                """);
        Files.writeString(home.resolve("etc/kokos/apps.yaml"), """
                libs:
                  flows: {path: "%s"}
                apps:
                  standard: {libs: [flows]}
                """.formatted(flows.getParent()));
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        // The child JVM receives the MongoDB URI through this environment variable.
        MicroExecutorTestSupport.startChild(home, Map.of("DATA_DOCUMENT_DB_DATASOURCE_URI", mongoUri), Main.class.getName(), port);
    }

    @AfterAll
    static void stop() {
        // The client is closed before the server it talks to is shut down.
        client.close();
        mongo.shutdown();
    }

    /**
     * X-Data-Auth carries Base64 of a JSON user ANNA, the same user the inserted flow records
     * name. Every call must answer HTTP 200, even when the FUN itself reports an ERROR message.
     */
    private static JsonNode run(String route, String component, String service, String function, String obj1Code) throws Exception {
        String auth = Base64.getEncoder().encodeToString("{\"sessionId\": \"s-1\", \"username\": \"ANNA\"}".getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> response = MicroExecutorTestSupport.post(port, "/api/standard/v3/" + route,
                "{\"component\": \"%s\", \"service\": \"%s\", \"function\": \"%s\", \"obj1\": {\"t\": \"\", \"p\": \"\", \"k\": \"%s\"}}"
                        .formatted(component, service, function, obj1Code),
                "Accept", "application/telbetix-json", "X-Data-Auth", auth);
        assertEquals(200, response.statusCode(), response.body());
        return MAPPER.readTree(response.body());
    }

    /**
     * Polls every 100 ms for up to 15 seconds and returns null on timeout, which callers turn into
     * an assertion failure.
     */
    private static Document await(Supplier<Document> find) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        Document document = find.get();
        while (document == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            document = find.get();
        }
        return document;
    }

    @Test
    void aFlowThatStopsOnErrorEndsWithTheErrorAndIsTrackedAsFailed() throws Exception {
        // obj1's code FAILING names the flow file FAILING.yaml.
        JsonNode message = run("executeFun", "FBK", "KS_194_05", "FLU.ESE", "FAILING").get("messages").get(0);
        assertEquals("ERROR", message.get("gravity").asText());
        assertTrue(message.get("message").asText().contains("step failed"));

        // Read once, without waiting, after the response.
        Document flow = database.getCollection("flow_executions").find(Filters.eq("flowName", "FAILING")).first();
        assertEquals("FAILED", flow.getString("status"));
        assertEquals("step failed", flow.getString("error"));
        // Only step A completed; FAIL is not counted and C never ran, so the count is 1.
        assertEquals(1, flow.getInteger("steps"), "the completed step only, not the failed one");
    }

    @Test
    void aFailedFlowOfTheLastHourIsResumedFromItsLastStep() throws Exception {
        MongoCollection<Document> flows = database.getCollection("flow_executions");
        // The empty filter removes every earlier record, including the FAILING one, so RESUME sees
        // only the records inserted here.
        flows.deleteMany(new Document());
        // steps 1 marks step A as done, and lastUpdated is now, well within the last hour.
        flows.insertOne(new Document("flowId", "f-1").append("flowName", "RETRY").append("status", "FAILED")
                .append("fun", "F(FBK;KS_194_05;FLU.ESE) 1(;;RETRY)").append("steps", 1).append("app", "standard")
                .append("user", "ANNA").append("lastUpdated", new Date()));

        run("executeFun", "EXB", "SDK_002_SVC", "RESUME", "");

        // The resumed run is looked up by a flowId other than f-1, since f-1 itself is not
        // expected to become the completed record. lastStep B with progress 100 shows that the run
        // went on from step 1 to the end.
        Document resumed = flows.find(Filters.and(Filters.eq("flowName", "RETRY"), Filters.ne("flowId", "f-1"))).first();
        assertNotNull(resumed);
        assertEquals("COMPLETED", resumed.getString("status"));
        assertEquals("F(EXB;SDK_002_SVC;STEP) 1(;;B)", resumed.getString("lastStep"));
        assertEquals(100, resumed.getInteger("progress"));
    }

    @Test
    void aFailedFlowOfAnAppNoLongerConfiguredIsSkippedAndTheOthersAreResumed() throws Exception {
        MongoCollection<Document> flows = database.getCollection("flow_executions");
        flows.deleteMany(new Document());
        Date now = new Date();
        flows.insertOne(new Document("flowId", "f-1").append("flowName", "RETRY").append("status", "FAILED")
                .append("fun", "F(FBK;KS_194_05;FLU.ESE) 1(;;RETRY)").append("steps", 1).append("app", "standard")
                .append("user", "ANNA").append("lastUpdated", new Date(now.getTime() - 1000)));
        // The app removed is absent from apps.yaml, and this record is the most recent. RETRY must
        // still be resumed.
        flows.insertOne(new Document("flowId", "f-2").append("flowName", "GONE").append("status", "FAILED")
                .append("fun", "F(FBK;KS_194_05;FLU.ESE) 1(;;GONE)").append("steps", 1).append("app", "removed")
                .append("user", "ANNA").append("lastUpdated", now));

        run("executeFun", "EXB", "SDK_002_SVC", "RESUME", "");

        Document resumed = flows.find(Filters.and(Filters.eq("flowName", "RETRY"), Filters.ne("flowId", "f-1"))).first();
        assertNotNull(resumed);
        assertEquals("COMPLETED", resumed.getString("status"));
    }

    @Test
    void aBatchFunIsTrackedInFunExecutions() throws Exception {
        String started = run("executeBatchFun", "EXB", "SDK_002_SVC", "STEP", "A").get("messages").get(0).get("message").asText();
        // The job id is taken as the last space-separated word of the start message.
        String jobId = started.substring(started.lastIndexOf(' ') + 1);
        MongoCollection<Document> executions = database.getCollection("fun_executions");
        // Waits for a record that has both this jobId and status COMPLETED, since an earlier
        // record with another status may appear first.
        Document job = await(() -> executions.find(Filters.and(Filters.eq("jobId", jobId), Filters.eq("status", "COMPLETED"))).first());
        assertNotNull(job, started);
        assertEquals(100, job.getInteger("progress"));
        assertEquals(Main.ME_ID, job.getString("microExecutorId"));
        assertEquals("F(EXB;SDK_002_SVC;STEP) 1(;;A)", job.getString("fun"));
    }
}
