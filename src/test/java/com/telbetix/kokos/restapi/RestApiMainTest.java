package com.telbetix.kokos.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.telbetix.kokos.sdk.entity.wanderlust.tools.AuditDataToolManager;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * me-java-restapi started by its Main: actions forwarded to a second ME (me-java-example, in a child
 * JVM) that serves SDK_TEST_SVC, the action list and reload from a LOA39 script, GraphQL over file
 * entities, the services KS_197_03 and LOA39_SE, and the Audit tool.
 */
class RestApiMainTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * X-Data-Auth carries the user as Base64 JSON. JOHN comes back in "Hello ANNA from JOHN".
     */
    private static final String USER = Base64.getEncoder().encodeToString(
            "{\"username\":\"JOHN\",\"sessionId\":\"s-1\"}".getBytes(StandardCharsets.UTF_8));
    private static Path home;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        int mePort = MicroExecutorTestSupport.freePort();
        Path meHome = Files.createTempDirectory("kokos-me");
        Path meLib = Files.createDirectories(meHome.resolve("libs/demo"));
        MicroExecutorTestSupport.writeMeConfig(meHome, "me-java-example", mePort, "");
        // The child ME gets the same app demo, over an empty lib.
        Files.writeString(meHome.resolve("etc/kokos/apps.yaml"), "libs:\n  demo: {path: \"%s\"}\napps:\n  demo: {libs: [demo]}\n".formatted(meLib));
        MicroExecutorTestSupport.startChild(meHome, Map.of(), "com.telbetix.kokos.sdk.entrypoint.restapi.Main", mePort);

        home = MicroExecutorTestSupport.newHome();
        Path lib = Files.createDirectories(home.resolve("libs/demo"));
        // The registry in this ME's lib sends SDK_TEST_SVC to the child on mePort.
        Files.writeString(lib.resolve("registry.yaml"), """
                handlers:
                  me-java-example: {url: "http://127.0.0.1:%d"}
                services:
                  names:
                    SDK_TEST_SVC: {handler: me-java-example}
                """.formatted(mePort));
        Files.createDirectories(lib.resolve("SCP_SET"));
        // Reload turns sub A1 of section S1 into an action. Its SUBMET value, hello, becomes the
        // alias and its SUBFUN value becomes the FUN.
        Files.writeString(lib.resolve("SCP_SET/LOA39_TEST.set"), """
                # one action
                ::SEZ Cod="S1" Tit="Greetings"
                ::SUB Cod="A1"
                ::A39.SUBMET Value="hello"
                ::A39.SUBFUN Value="F(EXB;SDK_TEST_SVC;GREET) 1(;;[name])"
                """);
        Files.createDirectories(lib.resolve("ENTITIES"));
        // The same text is stored as CNCLI.yaml and inside og.json. The schema is built from the
        // copy that OG lists in I/06.
        String customers = """
                entityClass: CNCLI
                idOav: CODE
                oavs: {CODE: {}, NAME: {}}
                dataDefinition:
                  dataSourceDefinition: {type: FS, filePath: graphql/customers.json}
                  oavs: {CODE: {mapping: {documentKey: code}}, NAME: {mapping: {documentKey: name}}}
                """;
        Files.writeString(lib.resolve("ENTITIES/CNCLI.yaml"), customers);
        // OG lists the entity definitions (the YAML in I/06) that the GraphQL schema is made of
        Files.writeString(lib.resolve("ENTITIES/OG.yaml"), """
                entityClass: OG
                idOav: CODE
                oavs: {CODE: {}, I/06: {}}
                dataDefinition:
                  dataSourceDefinition: {type: FS, filePath: graphql/og.json}
                  oavs: {CODE: {mapping: {documentKey: code}}, I/06: {mapping: {documentKey: yaml}}}
                """);
        Files.createDirectories(lib.resolve("graphql"));
        Files.writeString(lib.resolve("graphql/og.json"), MAPPER.writeValueAsString(List.of(Map.of("code", "CNCLI", "yaml", customers))));
        // The two customers are read in file order: C1/Anna, then C2/Bruno.
        Files.writeString(lib.resolve("graphql/customers.json"), "[{\"code\": \"C1\", \"name\": \"Anna\"}, {\"code\": \"C2\", \"name\": \"Bruno\"}]");
        Files.writeString(home.resolve("etc/kokos/apps.yaml"), "libs:\n  demo: {path: \"%s\"}\napps:\n  demo: {libs: [demo]}\n".formatted(lib));
        Path actions = Files.createDirectories(home.resolve("etc/kokos/kokos-restapi/actions/demo"));
        // The alias is greet. The tests call both GREET and greet, so the lookup ignores case.
        Files.writeString(actions.resolve("action-config.yaml"), """
                actions:
                  - {alias: greet, fun: "F(EXB;SDK_TEST_SVC;GREET) 1(;;[name])", async: false}
                """);
        port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    private static String[] headers(String... more) {
        List<String> headers = new ArrayList<>(List.of("X-Data-Auth", USER));
        headers.addAll(List.of(more));
        return headers.toArray(new String[0]);
    }

    @Test
    void actionIsForwardedToTheMeThatServesIt() throws Exception {
        // The [name] in the FUN is filled from parameters.name.
        var answer = MicroExecutorTestSupport.post(port, "/api/demo/v2/action/GREET", "{\"parameters\": {\"name\": \"ANNA\"}}",
                headers("Accept", "application/telbetix-json"));
        assertEquals(200, answer.statusCode(), answer.body());
        assertEquals("Hello ANNA from JOHN", MAPPER.readTree(answer.body()).at("/rows/0/cells/GREETING/value").asText());

        // v1: the call runs on the v3 route of the other ME and comes back in the legacy format
        var legacy = MicroExecutorTestSupport.post(port, "/api/demo/v1/action/greet", "{\"parameters\": {\"name\": \"ANNA\"}}",
                headers("Accept", "application/telbetix-json"));
        assertEquals(200, legacy.statusCode(), legacy.body());
        JsonNode table = MAPPER.readTree(legacy.body());
        assertEquals("TelbetixTable", table.get("type").asText());
        assertEquals("Hello ANNA from JOHN", table.at("/rows/0/fields/GREETING/telbetixObject/k").asText());

        // An unknown alias gives 404 and an unknown app 400. The unknown alias still shows up in
        // the metrics with its label.
        var unknown = MicroExecutorTestSupport.post(port, "/api/demo/v2/action/nothing", "{}", headers());
        assertEquals(404, unknown.statusCode());
        assertEquals(400, MicroExecutorTestSupport.post(port, "/api/nowhere/v2/action/greet", "{}", headers()).statusCode());
        String metrics = MicroExecutorTestSupport.get(port, "/metrics").body();
        assertTrue(metrics.contains("kokos_restapi_action") && metrics.contains("alias=\"nothing\""), metrics);
    }

    @Test
    void actionsAreListedAndReloadedFromLoa39() throws Exception {
        var list = MicroExecutorTestSupport.post(port, "/api/demo/v2/action-list", "{}", headers());
        assertEquals("greet", MAPPER.readTree(list.body()).at("/actions/0/alias").asText(), list.body());

        var reload = MicroExecutorTestSupport.post(port, "/api/demo/v2/action-reload", "{}", headers());
        assertEquals(200, reload.statusCode(), reload.body());
        // Reload rewrites action-config.yaml from the script, so the alias becomes hello.
        assertTrue(Files.readString(home.resolve("etc/kokos/kokos-restapi/actions/demo/action-config.yaml")).contains("hello"));
        JsonNode actions = MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/demo/v2/action-list", "{}", headers()).body());
        assertEquals("hello", actions.at("/actions/0/alias").asText());
        assertEquals("F(EXB;SDK_TEST_SVC;GREET) 1(;;[name])", actions.at("/actions/0/fun").asText());
        // the reloaded action runs
        var answer = MicroExecutorTestSupport.post(port, "/api/demo/v2/action/hello", "{\"parameters\": {\"name\": \"EVA\"}}",
                headers("Accept", "application/telbetix-json"));
        assertTrue(answer.body().contains("Hello EVA from JOHN"), answer.body());
    }

    @Test
    void graphqlOverEntities() throws Exception {
        var schema = MicroExecutorTestSupport.post(port, "/api/demo/v2/graphql/schema", "{}", headers());
        assertEquals(200, schema.statusCode(), schema.body());
        // Posting to the schema route writes the SDL under etc/kokos/tmp/graphql/demo. The CRT.SCH
        // check below compares against this text.
        String sdl = Files.readString(home.resolve("etc/kokos/tmp/graphql/demo/schema.graphqls"));
        assertTrue(sdl.contains("getFilteredCNCLIList(filter: CNCLIFilterInput): [CNCLI]"), sdl);

        var all = MicroExecutorTestSupport.post(port, "/api/demo/v2/graphql", "{\"query\": \"{ getCNCLIList { CODE NAME } }\"}", headers());
        assertEquals("Bruno", MAPPER.readTree(all.body()).at("/data/getCNCLIList/1/NAME").asText(), all.body());
        var filtered = MicroExecutorTestSupport.post(port, "/api/demo/v2/graphql",
                "{\"query\": \"{ getFilteredCNCLIList(filter: {NAME: {EQ: \\\"Anna\\\"}}) { CODE } }\"}", headers());
        JsonNode rows = MAPPER.readTree(filtered.body()).at("/data/getFilteredCNCLIList");
        assertEquals(1, rows.size(), filtered.body());
        assertEquals("C1", rows.at("/0/CODE").asText());

        // the same query through the KS_197_03 service (component "*": its answer is the raw JSON)
        String query = Base64.getEncoder().encodeToString("{ getCNCLIList { CODE } }".getBytes(StandardCharsets.UTF_8));
        var service = MicroExecutorTestSupport.post(port, "/api/demo/v3/executeFun",
                "{\"component\": \"*\", \"service\": \"KS_197_03\", \"function\": \"EXE.QRY\", \"INPUT\": \"" + query + "\"}", headers());
        assertEquals("C2", MAPPER.readTree(service.body()).at("/data/getCNCLIList/1/CODE").asText(), service.body());

        // CRT.SCH writes the schema anew
        Path schemaFile = home.resolve("etc/kokos/tmp/graphql/demo/schema.graphqls");
        // The file is deleted first, so its presence afterwards proves CRT.SCH wrote it, with the
        // same content.
        Files.delete(schemaFile);
        var created = MicroExecutorTestSupport.post(port, "/api/demo/v3/executeFun",
                "{\"component\": \"TRE\", \"service\": \"KS_197_03\", \"function\": \"CRT.SCH\"}", headers("Accept", "application/telbetix-json"));
        assertTrue(created.body().contains("GraphQL Schema created correctly"), created.body());
        assertEquals(sdl, Files.readString(schemaFile));
    }

    @Test
    void loa39MembersAndTags() throws Exception {
        var members = MicroExecutorTestSupport.post(port, "/api/demo/v3/executeFun",
                "{\"component\": \"TRE\", \"service\": \"LOA39_SE\", \"function\": \"LIS.GRU\", \"obj1\": {\"t\": \"\", \"p\": \"\", \"k\": \"LOA39_\"}}",
                headers("Accept", "application/telbetix-json"));
        assertTrue(members.body().contains("LOA39_TEST"), members.body());
        // K names script.section.sub, and Tag picks the value of that line.
        var fun = MicroExecutorTestSupport.post(port, "/api/demo/v3/executeFun",
                "{\"component\": \"EXB\", \"service\": \"LOA39_SE\", \"function\": \"MAT.TAG\", \"obj1\": {\"t\": \"\", \"p\": \"\", \"k\": \"LOA39_TEST.S1.A1\"}, \"P\": \"Tag(::A39.SUBFUN)\"}",
                headers("Accept", "application/telbetix-json"));
        assertEquals("F(EXB;SDK_TEST_SVC;GREET) 1(;;[name])", MAPPER.readTree(fun.body()).at("/rows/0/cells/Value/value").asText(), fun.body());
    }

    @Test
    void auditToolWritesTheAuditCollection() throws Exception {
        MongoServer mongo = new MongoServer(new MemoryBackend());
        // The manager is given no address, so the in-memory server must answer on the fixed
        // default port. Each audit test binds its own server and shuts it down in finally, so the
        // next test can bind 27017 again.
        mongo.bind("localhost", 27017);
        try (MongoClient client = MongoClients.create("mongodb://localhost:27017")) {
            new AuditDataToolManager().saveBase64Audit(Base64.getEncoder().encodeToString(
                    "{\"eventType\": \"CNCLI_CREATE\", \"objCode\": \"C1\"}".getBytes(StandardCharsets.UTF_8)));
            // The audit goes to data_shared.audit, with the posted JSON under "event" and a
            // createdAt stamp.
            var saved = client.getDatabase("data_shared").getCollection("audit").find().first();
            assertNotNull(saved);
            assertEquals("C1", saved.get("event", org.bson.Document.class).get("objCode"));
            assertNotNull(saved.get("createdAt"));
        } finally {
            mongo.shutdown();
        }
    }

    @Test
    void auditToolListsTheAuditsOfAnEventType() throws Exception {
        MongoServer mongo = new MongoServer(new MemoryBackend());
        mongo.bind("localhost", 27017);
        try {
            AuditDataToolManager audits = new AuditDataToolManager();
            audits.saveBase64Audit(Base64.getEncoder().encodeToString(
                    "{\"eventType\": \"CNCLI_DELETE\", \"objCode\": \"C2\"}".getBytes(StandardCharsets.UTF_8)));
            List<String> codes = new ArrayList<>();
            audits.getAuditList("CNCLI_DELETE").forEach(audit -> codes.add(audit.get("event", org.bson.Document.class).getString("objCode")));
            // The memory backend drops the other test's C1 audit at shutdown, and the list is
            // filtered by eventType. Only C2 comes back.
            assertEquals(List.of("C2"), codes);
        } finally {
            mongo.shutdown();
        }
    }
}
