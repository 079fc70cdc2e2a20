package com.telbetix.kokos.sdk.rpgle.entrypoint.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import stubs.influx.InfluxServer;

/**
 * me-java-rpgle-example started through its Main, with Jardis enabled and one library: FUNs run as
 * RPG programs that call the doped Java programs, other RPG programs and a program of another micro
 * executor (me-java-example, in a JVM of its own), and keep their memory in Redis. B£SQLD01 reads
 * PostgreSQL, MongoDB (mongo-java-server) or InfluxDB (the stand-in), as the table's data source says.
 */
class MainTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String SESSION = "rpgle-" + System.nanoTime();
    private static final String MSG_DS = """
            dcl-ds £JAXDSMSG;
              £JAXMGRA char(10);
              £JAXMTXT varchar(256);
              £JAXMMOD char(10);
            end-ds;
            """;
    /** The doped programs by RPG name; ua3 stands for £ in their class names. */
    private static final Map<String, String> ALIASES = Stream.of("£JAX_AMES", "£JAX_BMES", "£JAX_AVAR", "£JAX_FIN0", "£JAX_IMP0",
            "£JAX_APOP_I", "£JAX_APOP_F", "£JAX_ADDCON", "£JAX_ACOL", "B£INZ0", "B£SQLD01").collect(Collectors.toMap(name -> name, name -> name.replace("£", "ua3")));
    private static Path home;
    private static Path lib;
    private static int port;
    private static int jardisPort;
    private static int remotePort;

    @BeforeAll
    static void start() throws Exception {
        home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        jardisPort = MicroExecutorTestSupport.freePort();
        lib = Files.createDirectories(home.resolve("lib/JASRC"));
        Files.writeString(lib.resolve("../data_source_definition.yaml"), """
                PG:
                  type: RELATIONAL_DATABASE
                  uri: postgresql://127.0.0.1:5432/test
                  username: postgres
                  driver: org.postgresql.Driver
                  properties:
                    ApplicationName: kokos-rpgle-%s
                  pool:
                    minimumIdle: 1
                    maximumPoolSize: 2
                MONGO:
                  type: DOCUMENT_DATABASE
                  uri: mongodb://127.0.0.1:%d
                  database: sqld
                INFLUX:
                  type: DOCUMENT_DATABASE
                  uri: influx:http://127.0.0.1:%d/metrics
                  database: metrics
                """.formatted(SESSION, startMongo(), startInflux()));
        Files.writeString(lib.resolve("../table_definition.yaml"), """
                tables:
                  - {names: [READINGS], dataSourceId: MONGO}
                  - {names: [CPU], dataSourceId: INFLUX}
                  - {names: ['*'], dataSourceId: PG}
                """);
        Files.writeString(home.resolve("etc/kokos/apps.yaml"), """
                libs:
                  app:
                    path: %s
                apps:
                  standard:
                    libs: [app]
                """.formatted(home.resolve("lib")));
        Files.writeString(lib.resolve("HELLO.rpgle"), """
                dcl-ds £UIBDS;
                  £UIBK1 varchar(15);
                end-ds;
                """ + MSG_DS + """
                dcl-ds £JaxDSVar;
                  £JaxVarNam char(30);
                  £JaxVarTip char(10);
                  £JaxVarVal varchar(256);
                end-ds;
                """ + std("Bua3INZ0") + """
                dcl-s N packed(5:0) inz(1);
                *entry plist;
                parm £UIBDS;
                call 'ADDONE';
                parm N;
                call 'B£INZ0';
                parm £INZDS;
                £JAXMGRA = 'INFO';
                £JAXMTXT = 'Hello ' + £UIBK1 + ' from ' + £INZUA;
                £JAXMMOD = 'PN';
                call '£JAX_AMES';
                parm £JAXDSMSG;
                £JaxVarNam = 'N';
                £JaxVarTip = 'SCH';
                £JaxVarVal = N;
                call '£JAX_AVAR';
                parm £JaxDSVar;
                call '£JAX_FIN0';
                *INLR = *ON;
                """);
        Files.writeString(lib.resolve("JAX.rpgle"), MSG_DS + """
                dcl-s £JAXCP varchar(100) inz('first');
                call '£JAX_IMP0';
                call '£JAX_APOP_I';
                call '£JAX_APOP_F';
                call '£JAX_ADDCON';
                parm £JAXCP;
                £JAXMGRA = 'WARNING';
                £JAXMTXT = 'done';
                £JAXMMOD = 'PN';
                call '£JAX_BMES';
                parm £JAXDSMSG;
                """);
        Files.writeString(lib.resolve("SQL.rpgle"), std("Bua3SQLD01") + std("ua3JAX_ACOL") + MSG_DS + """
                £JAXCCD = 'X';
                £JAXCTX = 'Column X';
                call '£JAX_ACOL';
                parm £JAXDSCOL;
                parm £JAXDSCO3;
                £SQLD_FUNFU = 'OPEN';
                £SQLDTable = 'T1';
                £SQLDString = 'select ''a'' as x, 1 as y';
                call 'B£SQLD01';
                parm £SQLD_FUNFU;
                parm £SQLD_FUNME;
                parm £SQLDTable;
                parm £SQLDString;
                parm £SQLD_ERROR;
                £SQLD_FUNFU = 'NXTREC';
                call 'B£SQLD01';
                parm £SQLD_FUNFU;
                parm £SQLD_FUNME;
                parm £SQLDTable;
                parm £SQLDString;
                parm £SQLD_ERROR;
                £JAXMGRA = 'INFO';
                £JAXMTXT = £SQLDString + ' ' + £SQLDCOD;
                £JAXMMOD = 'PN';
                call '£JAX_AMES';
                parm £JAXDSMSG;
                """);
        Files.writeString(lib.resolve("REOPEN.rpgle"), std("Bua3SQLD01") + MSG_DS + """
                £SQLDTable = 'T1';
                £SQLDString = 'select ''a'' as x';
                """ + sqld("OPEN") + sqld("NXTREC") + show()
                + "£SQLDString = 'select ''b'' as x';\n" + sqld("OPEN") + sqld("NXTREC") + show());
        Files.writeString(lib.resolve("MONGO.rpgle"), std("Bua3SQLD01") + MSG_DS + """
                £SQLDTable = 'READINGS';
                £SQLDString = '{"kind": "temp"}';
                """ + sqld("OPEN") + "£SQLD_FUNME = 'CSV';\n" + sqld("NXTREC") + show() + sqld("NXTREC") + show()
                + sqld("NXTREC") + show() + sqld("POS") + show());
        Files.writeString(lib.resolve("INFLUX.rpgle"), std("Bua3SQLD01") + MSG_DS + """
                £SQLDTable = 'CPU';
                £SQLDString = 'SELECT value FROM cpu WHERE host = ''a''';
                """ + sqld("OPEN") + sqld("NXTREC") + show() + sqld("NXTREC") + show() + sqld("NXTREC") + show()
                + "£SQLDString = 'SELECT value FROM cpu WHERE host = ''b''';\n" + sqld("OPEN") + sqld("NXTREC") + show());
        Files.writeString(lib.resolve("RPG_TEST_PGM.rpgle"), "dcl-s NAME varchar(20);\ndcl-s MSG varchar(100);\n*entry plist;\nparm NAME;\nparm MSG;\n");
        Files.writeString(lib.resolve("REMOTE.rpgle"), MSG_DS + """
                dcl-s NAME varchar(20) inz('ANNA');
                dcl-s MSG varchar(100);
                call 'RPG_TEST_PGM';
                parm NAME;
                parm MSG;
                £JAXMGRA = 'INFO';
                £JAXMTXT = MSG;
                £JAXMMOD = 'PN';
                call '£JAX_AMES';
                parm £JAXDSMSG;
                """);
        Files.writeString(lib.resolve("ADDONE.rpgle"), "dcl-s X packed(5:0);\n*entry plist;\nparm X;\nX = X + 1;\n");
        Files.writeString(lib.resolve("COUNTER.rpgle"), "dcl-s COUNT packed(5:0);\n" + MSG_DS + """
                COUNT = COUNT + 1;
                £JAXMGRA = 'INFO';
                £JAXMTXT = 'call ' + COUNT;
                £JAXMMOD = 'PN';
                call '£JAX_AMES';
                parm £JAXDSMSG;
                *INLR = *OFF;
                return;
                """);
        MicroExecutorTestSupport.writeMeConfig(home, "me-java-rpgle-example", port,
                "jardis:\n  enabled: true\n  port: " + jardisPort + "\n  shutdownPort: -1\n");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
        Path remoteHome = Files.createTempDirectory("kokos-remote");
        remotePort = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(remoteHome, "me-java-example", remotePort, "");
        MicroExecutorTestSupport.startChild(remoteHome, Map.of(), "com.telbetix.kokos.sdk.entrypoint.restapi.Main", remotePort);
    }

    /** Three readings in MongoDB's sqld.READINGS, two of kind temp; gives its port. */
    private static int startMongo() {
        int mongoPort = new MongoServer(new MemoryBackend()).bind().getPort();
        try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + mongoPort)) {
            client.getDatabase("sqld").getCollection("READINGS").insertMany(List.of(
                    new Document("_id", 1).append("kind", "temp").append("value", 20.5),
                    new Document("_id", 2).append("kind", "temp").append("value", 21),
                    new Document("_id", 3).append("kind", "hum").append("value", 40)));
        }
        return mongoPort;
    }

    /** Three cpu points in InfluxDB's database metrics, two of host a; gives its port. */
    private static int startInflux() throws Exception {
        int influxPort = new InfluxServer().start(0).getPort();
        MicroExecutorTestSupport.post(influxPort, "/write?db=metrics", """
                cpu,host=a value=0.5 1700000000000000000
                cpu,host=b value=0.7 1700000001000000000
                cpu,host=a value=0.9 1700000002000000000
                """);
        return influxPort;
    }

    /** An RPG call of B£SQLD01 with the function given. */
    private static String sqld(String function) {
        return "£SQLD_FUNFU = '" + function + "';\ncall 'B£SQLD01';\nparm £SQLD_FUNFU;\nparm £SQLD_FUNME;\nparm £SQLDTable;\n"
                + "parm £SQLDString;\nparm £SQLD_ERROR;\n";
    }

    /** An RPG message with B£SQLD01's record, code and error indicator. */
    private static String show() {
        return "£JAXMGRA = 'INFO';\n£JAXMTXT = £SQLDString + ' ' + £SQLDCOD + ' ' + £SQLD35;\n£JAXMMOD = 'PN';\ncall '£JAX_AMES';\nparm £JAXDSMSG;\n";
    }

    /** The declarations of a std library program's parameters, without its entry list. */
    private static String std(String program) throws Exception {
        return Files.readString(Path.of("src/main/resources/libraries/std/JASRC", program + ".rpgle")).replaceAll("(?s)\\*entry.*", "");
    }

    private static JsonNode run(String service, String k1) throws Exception {
        return run("EXB", service, k1);
    }

    private static JsonNode run(String component, String service, String k1) throws Exception {
        Map<String, Object> app = Map.of("develop", true,
                "libraries", Map.of("app", Map.of("path", home.resolve("lib").toString())),
                "registry", Map.of("rpgProgramsAliases", ALIASES, "services", Map.of("RPG_TEST_PGM", "me-java-example"),
                        "handlers", Map.of("me-java-example", "http://127.0.0.1:" + remotePort)),
                "rpgle", Map.of("basePathFunStatistics", home.resolve("stats").toString()));
        String payload = MAPPER.writeValueAsString(Map.of(
                "fun", Map.of("component", component, "service", service, "function", "RUN", "obj1", Map.of("t", "", "p", "", "k", k1)),
                "context", Map.of("user", Map.of("sessionId", SESSION, "username", "JOHN", "app", "standard",
                        "expiresAt", System.currentTimeMillis() + 30L * 86_400_000), "locale", "en", "app", app)));
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/v2/executeFun", payload, "Accept", "application/telbetix-json").body());
    }

    @Test
    void startsWithPoolsPerAppJardisAndHealthRoutes() throws Exception {
        assertEquals(200, MicroExecutorTestSupport.get(port, "/livez").statusCode());
        assertEquals(501, MicroExecutorTestSupport.get(port, "/workz").statusCode());
        assertEquals(200, MicroExecutorTestSupport.get(port, "/swagger/index.html").statusCode());
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
             ResultSet rs = db.createStatement().executeQuery("select count(*) from pg_stat_activity where application_name = 'kokos-rpgle-" + SESSION + "'")) {
            rs.next();
            assertTrue(rs.getInt(1) >= 1, "the app's pool holds a connection to the table's database");
        }
        try (Socket socket = new Socket("127.0.0.1", jardisPort)) {
            String request = "{\"seq\":1,\"type\":\"request\",\"command\":\"initialize\",\"arguments\":{}}";
            OutputStream out = socket.getOutputStream();
            out.write(("Content-Length: " + request.length() + "\r\n\r\n" + request).getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[4096];
            String answer = new String(buffer, 0, in.read(buffer), StandardCharsets.UTF_8);
            assertTrue(answer.contains("\"command\":\"initialize\""), answer);
        }
    }

    @Test
    void aFunRunsItsRpgProgramWhichCallsRpgAndDopedPrograms() throws Exception {
        JsonNode answer = run("HELLO", "WORLD");
        assertEquals("Hello WORLD from JOHN", answer.get("messages").get(0).get("message").asText(), answer.toString());
        JsonNode variable = answer.get("variables").get(0);
        assertEquals("N", variable.get("name").asText());
        assertEquals("2", variable.get("value").asText(), "ADDONE, an RPG program, added one to N");
        try (var files = Files.list(home.resolve("stats"))) {
            Path tsv = files.findFirst().orElseThrow();
            assertTrue(tsv.getFileName().toString().startsWith("standard-"));
            assertTrue(Files.readString(tsv).contains("HELLO"));
        }
    }

    @Test
    void theSqlProgramReadsThroughTheTablesDatabaseAndAColumnIsPrinted() throws Exception {
        JsonNode answer = run("SQL", "");
        assertEquals("X", answer.get("columns").get(0).get("name").asText(), answer.toString());
        assertEquals("Column X", answer.get("columns").get(0).get("title").asText());
        assertEquals("a|1 0", answer.get("messages").get(0).get("message").asText());
    }

    @Test
    void theSqlProgramRunsTheQueryOfEachOpenOnItsConnection() throws Exception {
        assertEquals(List.of("a 0 0", "b 0 0"), messages(run("REOPEN", "")), "a new OPEN sends its own query");
    }

    private static List<String> messages(JsonNode answer) {
        return answer.get("messages").findValuesAsText("message");
    }

    @Test
    void theSqlProgramReadsMongoDbDocumentsByTheFilterOfItsStringAndHasNoPositioningThere() throws Exception {
        assertEquals(List.of("1;temp;20.5 0 0", "2;temp;21 0 0", "100 0", "-1 1"), messages(run("MONGO", "")));
    }

    @Test
    void theSqlProgramReadsTheRowsOfEachInfluxDbQueryItOpensToTheEnd() throws Exception {
        assertEquals(List.of("2023-11-14T22:13:20Z|0.5 0 0", "2023-11-14T22:13:22Z|0.9 0 0", "100 1",
                "2023-11-14T22:13:21Z|0.7 0 0"), messages(run("INFLUX", "")), "a new OPEN sends its own query");
    }

    @Test
    void aProgramWhoseHandlerIsAnotherMicroExecutorRunsThere() throws Exception {
        assertEquals(List.of("Hello ANNA from me-java-example"), messages(run("REMOTE", "")));
    }

    @Test
    void theAppsV3RouteRunsAFunOfTheAppForTheUserOfItsHeaders() throws Exception {
        String auth = Base64.getEncoder().encodeToString(MAPPER.writeValueAsBytes(Map.of("sessionId", SESSION, "username", "ANNA")));
        JsonNode answer = MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/standard/v3/executeFun",
                "{\"component\": \"EXB\", \"service\": \"HELLO\", \"function\": \"RUN\", \"obj1\": {\"t\": \"\", \"p\": \"\", \"k\": \"V3\"}}",
                "Accept", "application/telbetix-json", "X-Data-Auth", auth).body());
        assertEquals("Hello V3 from ANNA", answer.get("messages").get(0).get("message").asText(), answer.toString());
    }

    @Test
    void theUiBuilderProgramsPrintNodesAndMessages() throws Exception {
        JsonNode answer = run("TRE", "JAX", "");
        assertEquals("TelbetixDataTree", answer.get("type").asText(), answer.toString());
        assertEquals("first", answer.get("children").get(0).get("value").asText());
        assertEquals("WARNING", answer.get("messages").get(0).get("gravity").asText());
        assertEquals("done", answer.get("messages").get(0).get("message").asText());
    }

    @Test
    void aProgramLeftWithoutLastRecordKeepsItsVariablesInRedis() throws Exception {
        assertEquals("call 1", run("COUNTER", "").get("messages").get(0).get("message").asText());
        assertEquals("call 2", run("COUNTER", "").get("messages").get(0).get("message").asText());
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            long ttl = jedis.ttl(SESSION + "_standard_program_state_TELBETIX_COUNTER");
            assertTrue(ttl > 29L * 86_400 && ttl <= 30L * 86_400, "a 30-day session keeps them 30 days, in seconds: " + ttl);
        }
    }

    @Test
    void aProgramThatIsNowhereAnswersAnError() throws Exception {
        JsonNode message = run("NOPGM", "").get("messages").get(0);
        assertEquals("ERROR", message.get("gravity").asText());
        assertTrue(message.get("message").asText().contains("NOPGM"), message.toString());
    }
}
