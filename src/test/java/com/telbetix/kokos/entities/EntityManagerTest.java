package com.telbetix.kokos.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.model.Filters;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.telbetix.kokos.entities.converter.EntityConverterManager;
import com.telbetix.kokos.entities.dao.document.MongoEntityDAO;
import com.telbetix.kokos.entities.dao.program.ServiceEntityDAO;
import com.telbetix.kokos.entities.dao.program.ServiceMethodEntityDAO;
import com.telbetix.kokos.entities.dao.program.SourceFileEntityDAO;
import com.telbetix.kokos.entities.model.CursorModel;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.FilterModel;
import com.telbetix.kokos.entities.model.OrderByModel;
import com.telbetix.kokos.entities.model.definition.DataTypeDefinition;
import com.telbetix.kokos.entities.model.definition.DocumentDatabaseDataSourceDefinition;
import com.telbetix.kokos.entities.model.definition.DocumentFieldDefinition;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.entrypoint.restapi.Main;
import com.telbetix.kokos.sdk.events.EventUtils;
import com.telbetix.kokos.sdk.events.RabbitMQManager;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;
import com.telbetix.kokos.service.E23_SVC;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The entity manager through a started micro executor (me-java-example): the entity DATA_TEST_SAMPLE
 * in four slices, PostgreSQL (master), MariaDB, MongoDB (mongo-java-server) and the StrikeSvc service
 * (its table in MariaDB), defined by YAML for the app "yaml" and by a Java class compiled at run time
 * for the app "java"; the test service E23_SVC runs the Entity tool and the manager on it. A write
 * sends its business event to RabbitMQ.
 */
class EntityManagerTest {

    static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";
    static final String MARIA = "jdbc:mariadb://127.0.0.1:3306/test";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static MongoServer mongo;
    private static MongoClient client;
    private static int port;
    private static Path libs;

    @BeforeAll
    static void start() throws Exception {
        mongo = new MongoServer(new MemoryBackend());
        String mongoUri = "mongodb://127.0.0.1:" + mongo.bind().getPort();
        client = MongoClients.create(mongoUri);
        MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource().setUri(mongoUri);
        Path home = MicroExecutorTestSupport.newHome();
        libs = home.resolve("libs");
        String dataSources = """
                pg: {type: RELATIONAL_DATABASE, uri: "postgresql://127.0.0.1:5432/test", username: postgres, password: ""}
                maria: {type: RELATIONAL_DATABASE, uri: "mariadb://127.0.0.1:3306/test?sessionVariables=sql_mode=ANSI_QUOTES", username: root, password: ""}
                strike_db2_web: {type: RELATIONAL_DATABASE, uri: "mariadb://127.0.0.1:3306/test?sessionVariables=sql_mode=ANSI_QUOTES", username: root, password: ""}
                docs: {type: DOCUMENT_DATABASE, uri: "%s", database: e23}
                """.formatted(mongoUri);
        StringBuilder apps = new StringBuilder("libs:\n");
        for (String app : List.of("yaml", "java")) {
            Path lib = Files.createDirectories(home.resolve("libs").resolve(app).resolve("ENTITIES"));
            Files.writeString(lib.getParent().resolve("data_source_definition.yaml"), dataSources);
            Path definition = Path.of(EntityManagerTest.class.getResource("/entities/" + app + "/ENTITIES").toURI());
            try (var files = Files.list(definition)) {
                for (Path file : files.toList()) {
                    Files.copy(file, lib.resolve(file.getFileName()));
                }
            }
            apps.append("  ").append(app).append(": {path: \"").append(lib.getParent()).append("\"}\n");
        }
        apps.append("apps:\n  yaml: {libs: [yaml]}\n  java: {libs: [java]}\n");
        Files.writeString(home.resolve("etc/kokos/apps.yaml"), apps);
        port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    @AfterAll
    static void stop() {
        client.close();
        mongo.shutdown();
    }

    @BeforeEach
    void emptyStores() throws Exception {
        sql(PG, "DROP TABLE IF EXISTS e23_master", "CREATE TABLE e23_master (id varchar(10) PRIMARY KEY, name varchar(40), price integer)");
        sql(MARIA, "DROP TABLE IF EXISTS e23_extra", "CREATE TABLE e23_extra (id varchar(10) PRIMARY KEY, city varchar(40))",
                "DROP TABLE IF EXISTS DATA_TEST_SAMPLE",
                "CREATE TABLE DATA_TEST_SAMPLE (ID varchar(10) PRIMARY KEY, NAME varchar(40), PRICE integer, CITY varchar(40), NOTE varchar(80))");
        client.getDatabase("e23").getCollection("e23_notes").drop();
    }

    static void sql(String url, String... statements) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, url.contains("postgresql") ? "postgres" : "root", "");
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    static List<String> column(String url, String query) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url, url.contains("postgresql") ? "postgres" : "root", "");
             ResultSet rs = connection.createStatement().executeQuery(query)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    static JsonNode call(String app, String function, String code, String input) throws Exception {
        return call(app, "JOHN", "E23_SVC", function, "DA", "TA_TEST_SAMPLE", code, input, "");
    }

    /** A FUN of the given service run by the user in the app, through /api/v2/executeFun. */
    static JsonNode call(String app, String user, String service, String function, String t, String p, String k, String input, String funP) throws Exception {
        String body = """
                {"fun": {"component": "EXB", "service": "%s", "function": "%s", "obj1": {"t": "%s", "p": "%s", "k": "%s"}, "INPUT": "%s", "P": "%s"},
                 "context": {"user": {"sessionId": "s-1", "username": "%s", "app": "%s"}, "locale": "en",
                             "app": {"libraries": {"%s": {"path": "%s"}}}}}
                """.formatted(service, function, t, p, k, input, funP.replace("\"", "\\\""), user, app, app, libs.resolve(app));
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/v2/executeFun", body, "Accept", "application/telbetix-json").body());
    }

    /** The rows of an answer, each as its cells' values by column. */
    static List<Map<String, String>> rows(JsonNode answer) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (JsonNode row : answer.path("rows")) {
            Map<String, String> cells = new LinkedHashMap<>();
            row.path("cells").fields().forEachRemaining(e -> cells.put(e.getKey(), e.getValue().path("value").asText()));
            rows.add(cells);
        }
        return rows;
    }

    static void createThree(String app) throws Exception {
        call(app, "CRT", "A1", "NAME(Pen) PRICE(3) CITY(Rome) NOTE(blue)");
        call(app, "CRT", "A2", "NAME(Ink) PRICE(7) CITY(Oslo) NOTE(black)");
        call(app, "CRT", "A3", "NAME(Cap) PRICE(5) CITY(Rome) NOTE(red)");
    }

    @Test
    void createReadUpdateDeleteAcrossTheSlicesForBothDefinitions() throws Exception {
        ConnectionFactory rabbit = new ConnectionFactory();
        rabbit.setUri("amqp://guest:guest@127.0.0.1:5672");
        try (com.rabbitmq.client.Connection connection = rabbit.newConnection()) {
            Channel channel = connection.createChannel();
            channel.exchangeDeclare(RabbitMQManager.TELBETIX_EXCHANGE_BUSINESS_EVT, "topic", true);
            String events = channel.queueDeclare().getQueue();
            channel.queueBind(events, RabbitMQManager.TELBETIX_EXCHANGE_BUSINESS_EVT, RabbitMQManager.BUSINESS_EVT_QUEUE_NAME + RabbitMQManager.SUFFIX_ROUTING_KEY);
            // a write while the queue is missing sends no event; once the queue is there, the next write sends its own
            channel.queueDelete(RabbitMQManager.BUSINESS_EVT_QUEUE_NAME);
            call("yaml", "CRT", "A8", "NAME(Mug) PRICE(2) CITY(Oslo) NOTE(white)");
            channel.queueDeclare(RabbitMQManager.BUSINESS_EVT_QUEUE_NAME, true, false, false, Map.of("x-message-ttl", EventUtils.DEFAULT_TTL));
            call("yaml", "CRT", "A9", "NAME(Tag) PRICE(1) CITY(Rome) NOTE(gray)");
            GetResponse message = null;
            for (int i = 0; i < 300 && message == null; i++) {
                message = channel.basicGet(events, true);
                Thread.sleep(50);
            }
            JsonNode event = MAPPER.readTree(message.getBody());
            assertEquals(List.of("DATA_TEST_SAMPLE_CREATE", "yaml", "JOHN", "A9"), List.of(event.get("eventType").asText(),
                    event.get("app").asText(), event.get("user").asText(), event.get("objCode").asText()));
            assertEquals("Tag", MAPPER.readTree(event.get("data").asText()).at("/after/oavs/NAME/value").asText(), event.toString());
        }
        for (String app : List.of("yaml", "java")) {
            emptyStores();
            JsonNode created = call(app, "CRT", "A1", "NAME(Pen) PRICE(3) CITY(Rome) NOTE(blue)");
            assertEquals("A1", rows(created).getFirst().get("OBJ"), created.toString());
            call(app, "CRT", "A2", "NAME(Ink) PRICE(7) CITY(Oslo) NOTE(black)");
            assertEquals(List.of("A1|Pen|3", "A2|Ink|7"), column(PG, "SELECT id || '|' || name || '|' || price FROM e23_master ORDER BY id"));
            assertEquals(List.of("A1|Rome", "A2|Oslo"), column(MARIA, "SELECT CONCAT(id, '|', city) FROM e23_extra ORDER BY id"));
            assertEquals(List.of("A1|Pen|3|Rome|blue", "A2|Ink|7|Oslo|black"),
                    column(MARIA, "SELECT CONCAT_WS('|', ID, NAME, PRICE, CITY, NOTE) FROM DATA_TEST_SAMPLE ORDER BY ID"));
            assertEquals("blue", client.getDatabase("e23").getCollection("e23_notes").find(Filters.eq("code", "A1")).first().getString("note"));

            Map<String, String> pen = rows(call(app, "FND.BID", "A1", "")).getFirst();
            assertEquals(Map.of("OBJ", "A1", "ID", "A1", "NAME", "Pen", "PRICE", "3", "CITY", "Rome", "NOTE", "blue"), pen, app);

            call(app, "UPD", "A1", "ID(A1) NAME(Pencil) PRICE(4) CITY(Turin) NOTE(green)");
            Map<String, String> pencil = rows(call(app, "FND.BID", "A1", "")).getFirst();
            assertEquals(List.of("Pencil", "4", "Turin", "green"), List.of(pencil.get("NAME"), pencil.get("PRICE"), pencil.get("CITY"), pencil.get("NOTE")));
            assertEquals(List.of("Pencil|green"), column(MARIA, "SELECT CONCAT(NAME, '|', NOTE) FROM DATA_TEST_SAMPLE WHERE ID = 'A1'"));

            call(app, "DEL", "A2", "");
            assertEquals(List.of("A1"), column(PG, "SELECT id FROM e23_master"));
            assertEquals(List.of("A1"), column(MARIA, "SELECT id FROM e23_extra"));
            assertEquals(List.of("A1"), column(MARIA, "SELECT ID FROM DATA_TEST_SAMPLE"));
            assertEquals(1, client.getDatabase("e23").getCollection("e23_notes").countDocuments());
            assertEquals("ERROR", call(app, "FND.BID", "A2", "").at("/messages/0/gravity").asText());
        }
    }

    @Test
    void anUpdateNamingSomeOavsKeepsTheOthersInEverySlice() throws Exception {
        createThree("yaml");
        // the input names one OAV of the master slice and, with ID, as many OAVs as the MariaDB and MongoDB slices hold
        call("yaml", "UPD", "A1", "ID(A1) NAME(Pencil)");
        Map<String, String> pencil = rows(call("yaml", "FND.BID", "A1", "")).getFirst();
        assertEquals(List.of("Pencil", "3", "Rome", "blue"), List.of(pencil.get("NAME"), pencil.get("PRICE"), pencil.get("CITY"), pencil.get("NOTE")));
    }

    static List<String> codes(JsonNode answer) {
        return rows(answer).stream().map(row -> row.get("OBJ")).toList();
    }

    @Test
    void findFiltersOrdersAndProjects() throws Exception {
        createThree("yaml");
        assertEquals(List.of("A2", "A3", "A1"), codes(call("yaml", "FND", "", "ORD(Oav(PRICE) Order(DESC))")));
        // a filter on the master slice goes to PostgreSQL, one on a joined slice (CITY) is matched on the entities
        assertEquals(List.of("A3", "A2"), codes(call("yaml", "FND", "", "FLT(Oav(PRICE) Ope(GT) Val(4)) ORD(Oav(NAME))")));
        assertEquals(List.of("A1", "A3"), codes(call("yaml", "FND", "", "FLT(Oav(CITY) Ope(EQ) Val(Rome)) ORD(Oav(ID))")));
        List<Map<String, String>> projected = rows(call("yaml", "FND", "", "ORD(Oav(ID)) PRJ(INCLUDE(ID;NOTE))"));
        assertEquals(Map.of("OBJ", "A1", "ID", "A1", "NOTE", "blue"), projected.getFirst());
        assertEquals(List.of("A1", "A3"), codes(call("yaml", "FND.MNY", "", "IDS(A3;A1)")).stream().sorted().toList());
        assertEquals("ERROR", call("yaml", "FND", "", "FLT(Oav(COLOUR) Ope(EQ) Val(red))").at("/messages/0/gravity").asText());
    }

    @Test
    void pagesFollowTheCursorByKeyset() throws Exception {
        createThree("yaml");
        call("yaml", "CRT", "A4", "NAME(Box) PRICE(5) CITY(Oslo) NOTE(white)");
        JsonNode first = call("yaml", "PAGE", "", "ORD(Oav(PRICE)) LIM(2)");
        assertEquals(List.of("A1", "A3"), codes(first));
        String cursor = first.at("/messages/0/message").asText();
        JsonNode second = call("yaml", "PAGE", "", "CUR(" + cursor + ") LIM(2)");
        // A3 and A4 share the price: the key breaks the tie
        assertEquals(List.of("A4", "A2"), codes(second));
        assertTrue(codes(call("yaml", "PAGE", "", "CUR(" + second.at("/messages/0/message").asText() + ") LIM(2)")).isEmpty());
        assertEquals(List.of("A2", "A4"), codes(call("yaml", "PAGE", "", "ORD(Oav(PRICE) Order(DESC)) LIM(2)")));
        assertEquals("ERROR", call("yaml", "PAGE", "", "CUR(not-a-cursor) LIM(2)").at("/messages/0/gravity").asText());
        // a MongoDB master slice: the keyset goes into the collection's query
        JsonNode notes = call("yaml", "JOHN", "E23_SVC", "PAGE", "NO", "TE", "", "ORD(Oav(NOTE)) LIM(3)", "");
        assertEquals(List.of("A2", "A1", "A3"), codes(notes));
        String after = notes.at("/messages/0/message").asText();
        assertEquals(List.of("A4"), codes(call("yaml", "JOHN", "E23_SVC", "PAGE", "NO", "TE", "", "CUR(" + after + ") LIM(3)", "")));
    }

    @Test
    void anEntityWithAnAuthorisationServiceIsReadOnlyByTheUsersItAllows() throws Exception {
        createThree("yaml");
        String xvm = new String(EntityManagerTest.class.getResourceAsStream("/strike/xvm.sql").readAllBytes());
        sql(MARIA, xvm.replaceAll("(?m)^--.*$", "").split(";\\s*\n"));
        sql(MARIA, "DELETE FROM XVM.FFUT", "DELETE FROM XVM.DATA_ENTITY_GROUP", "DELETE FROM XVM.DATA_PROFILE_GROUP",
                "INSERT INTO XVM.FFUT VALUES ('JOHN', 'P1'), ('ANNA', 'P2')", "INSERT INTO XVM.DATA_ENTITY_GROUP VALUES ('AUTH', 'G1')",
                "INSERT INTO XVM.DATA_PROFILE_GROUP VALUES ('P1', 'G1')");
        assertEquals("Pen", rows(call("yaml", "JOHN", "E23_SVC", "FND.BID", "AU", "TH", "A1", "", "")).getFirst().get("NAME"));
        assertEquals("Pen", rows(call("yaml", "ADMIN", "E23_SVC", "FND.BID", "AU", "TH", "A1", "", "")).getFirst().get("NAME"));
        assertEquals("Utente ANNA non autorizzato a entity AUTH",
                call("yaml", "ANNA", "E23_SVC", "FND.BID", "AU", "TH", "A1", "", "").at("/messages/0/message").asText());
        assertEquals("Nessun profilo trovato per l'utente MARIO",
                call("yaml", "MARIO", "E23_SVC", "FND", "AU", "TH", "", "", "").at("/messages/0/message").asText());
        // an entity no group holds is open to every user with a profile
        sql(MARIA, "DELETE FROM XVM.DATA_ENTITY_GROUP");
        assertEquals(3, rows(call("yaml", "ANNA", "E23_SVC", "FND", "AU", "TH", "", "", "")).size());
    }

    static JsonNode strike(String function, String code, String input) throws Exception {
        return call("yaml", "JOHN", "StrikeSvc", function, "DA", "TA_TEST_SAMPLE", code, input,
                "{\"ENTITY_TYPE\":\"DA\",\"ENTITY_PARAMETER\":\"TA_TEST_SAMPLE\"}");
    }

    @Test
    void strikeSvcAnswersTheEntityFunctionsOfItsTable() throws Exception {
        JsonNode created = strike("INS.NEW", "S1", "OAVS(ID(S1) NAME(Mug) PRICE(2) CITY(Bari) NOTE(tall))");
        assertEquals("DATA_TEST_SAMPLE S1 created", created.at("/messages/0/message").asText(), created.toString());
        strike("INS.NEW", "S2", "OAVS(ID(S2) NAME(Cup) PRICE(1) CITY(Pisa) NOTE(small))");
        assertEquals(List.of("S1|Mug|2|Bari|tall"), column(MARIA, "SELECT CONCAT_WS('|', ID, NAME, PRICE, CITY, NOTE) FROM DATA_TEST_SAMPLE WHERE ID = 'S1'"));
        Map<String, String> mug = rows(strike("FND.BID", "S1", "")).getFirst();
        assertEquals(List.of("S1", "Mug", "Bari"), List.of(mug.get("OBJ"), mug.get("NAME"), mug.get("CITY")));
        assertEquals(List.of("S1", "S2"), codes(strike("FND.ALL", "DATA_TEST_SAMPLE", "")));
        assertEquals(List.of("S2"), codes(strike("FND.MNY", "DATA_TEST_SAMPLE", "IDS(S2)")));
        strike("UPD.BID", "S1", "OAVS(ID(S1) NAME(Jug) PRICE(2) CITY(Bari) NOTE(tall))");
        assertEquals("Jug", rows(strike("FND.BID", "S1", "")).getFirst().get("NAME"));
        assertEquals("DATA_TEST_SAMPLE S2 deleted", strike("DEL.BID", "S2", "").at("/messages/0/message").asText());
        assertEquals(List.of("S1"), column(MARIA, "SELECT ID FROM DATA_TEST_SAMPLE"));
        assertEquals("ERROR", strike("FND.BID", "S2", "").at("/messages/0/gravity").asText());
    }

    @Test
    void auditsAreSavedListedAndDeletedInTheTimeSeriesCollection() throws Exception {
        for (String type : List.of("CNCLI_CREATE", "CNCLI_UPDATE", "ARART_CREATE")) {
            String event = "{\"eventType\": \"" + type + "\", \"data\": {\"meta\": {\"level\": \"SUCCESS\"}}}";
            call("yaml", "JOHN", "E23_SVC", "AUD.SAV", "", "", "", java.util.Base64.getEncoder().encodeToString(event.getBytes()), "");
        }
        assertEquals(3, client.getDatabase("data_shared").getCollection("audit").countDocuments());
        List<String> clients = rows(call("yaml", "JOHN", "E23_SVC", "AUD.LST", "", "", "CNCLI", "", "")).stream().map(r -> r.get("TYPE")).toList();
        assertEquals(List.of("CNCLI_CREATE", "CNCLI_UPDATE"), clients.stream().sorted().toList());
        assertEquals("3 deleted", call("yaml", "JOHN", "E23_SVC", "AUD.DEL", "", "", "", "", "").at("/messages/0/message").asText());
    }

    @Test
    void theDefaultConverterReadsBackItsOwnDatesAndStringLists() throws Exception {
        OavDefinition oav = new OavDefinition();
        oav.setDataType(DataTypeDefinition.DATE);
        Date date = new GregorianCalendar(2024, Calendar.DECEMBER, 31).getTime();
        assertEquals(date, EntityConverterManager.stringToValue(oav, EntityConverterManager.valueToString(oav, date)));
        oav.setDataType(DataTypeDefinition.STRING_ARRAY);
        assertEquals(List.of("a", "b"), EntityConverterManager.stringToValue(oav, EntityConverterManager.valueToString(oav, List.of("a", "b"))));
    }

    @Test
    void aSliceRowWhoseKeyHasTrailingBlanksJoinsItsEntity() throws Exception {
        createThree("yaml");
        // the MariaDB slice's key padded; the StrikeSvc slice, joined after it, holds another city
        sql(MARIA, "UPDATE e23_extra SET id = 'A1  ' WHERE id = 'A1'", "UPDATE DATA_TEST_SAMPLE SET CITY = 'Bari' WHERE ID = 'A1'");
        Map<String, String> pen = rows(call("yaml", "FND", "", "ORD(Oav(ID))")).getFirst();
        assertEquals("Rome", pen.get("CITY"), pen.toString());
    }

    @Test
    void anAuditListStaysReadableAfterTheDocumentDatabaseUriChanges() throws Exception {
        var ds = MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource();
        String uri = ds.getUri();
        var audits = new com.telbetix.kokos.entities.tools.AuditDataToolManager();
        try {
            audits.saveBase64Audit(java.util.Base64.getEncoder().encodeToString("{\"eventType\": \"E23_URI\"}".getBytes()));
            var list = audits.getAuditList("E23_URI");
            ds.setUri(uri + "/?appName=e23");
            audits.getAuditList("E23_URI");
            assertEquals(1, list.into(new ArrayList<>()).size());
        } finally {
            ds.setUri(uri);
            client.getDatabase("data_shared").getCollection("audit").deleteMany(Filters.eq("event.eventType", "E23_URI"));
        }
    }

    @Test
    void anExternalDefinitionIsStoredInMongoDbAndReadFromThereAfter() throws Exception {
        createThree("java");
        var definitions = client.getDatabase("data_shared").getCollection("entity_definitions");
        definitions.drop();
        assertEquals(List.of("ID", "NAME"), List.copyOf(rows(call("java", "JOHN", "E23_SVC", "FND.BID", "EX", "TERN", "A1", "", "")).getFirst().keySet()).subList(1, 3));
        assertEquals("java", definitions.find(Filters.eq("definition.type", "EX")).first().getString("app"));
        // the stored definition, not the class, now gives the entity's OAVs
        definitions.updateOne(Filters.eq("definition.type", "EX"), new org.bson.Document("$unset", new org.bson.Document("definition.oavs.NAME", "")));
        assertEquals(Map.of("OBJ", "A1", "ID", "A1"), rows(call("java", "JOHN", "E23_SVC", "FND.BID", "EX", "TERN", "A1", "", "")).getFirst());
    }

    /** A slice of the collection e23_notes in the database e23, keyed by ID, each OAV on the document key after it. */
    static EntitySliceDefinition notes(String query, String... oavKeys) {
        DocumentDatabaseDataSourceDefinition source = new DocumentDatabaseDataSourceDefinition();
        source.setId("docs");
        source.setCollectionName("e23_notes");
        source.setQuery(query);
        EntitySliceDefinition def = new EntitySliceDefinition();
        def.setDataSourceDefinition(source);
        def.setKeyOav("ID");
        for (int i = 0; i < oavKeys.length; i += 2) {
            DocumentFieldDefinition field = new DocumentFieldDefinition();
            field.setKey(oavKeys[i + 1]);
            OavDefinition oav = new OavDefinition();
            oav.setMapping(field);
            def.getOavs().put(oavKeys[i], oav);
        }
        return def;
    }

    static ExecutionContext docsContext() {
        DocumentDatabaseDataSource docs = new DocumentDatabaseDataSource();
        docs.setUri("mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort());
        docs.setDatabase("e23");
        App app = new App();
        app.setDataSources(Map.of("docs", docs));
        ExecutionContext context = new ExecutionContext();
        context.setApp(app);
        return context;
    }

    static FilterModel noteIs(String note) {
        FilterModel filter = new FilterModel();
        filter.setOav("NOTE");
        filter.setOperator(FilterModel.Operator.equals);
        filter.setValue(note);
        filter.setLogicalOperator(FilterModel.LogicalOperator.OR);
        return filter;
    }

    @Test
    void aMongoPageAfterTheCursorKeepsAnOrFilter() throws Exception {
        for (String[] note : new String[][] {{"A1", "blue"}, {"A2", "black"}, {"A3", "red"}}) {
            client.getDatabase("e23").getCollection("e23_notes").insertOne(new Document("code", note[0]).append("note", note[1]));
        }
        EntityContext entityContext = new EntityContext();
        entityContext.setFilters(List.of(noteIs("blue"), noteIs("red")));
        entityContext.setOrderByOavs(List.of(new OrderByModel("ID", OrderByModel.Order.ASC)));
        try (MongoEntityDAO dao = new MongoEntityDAO()) {
            Iterator<EntitySlice> page = dao.findByCursor(docsContext(), entityContext, notes(null, "ID", "code", "NOTE", "note"),
                    List.of("ID"), new CursorModel("ID", OrderByModel.Order.ASC, "A1", "A1"), 2);
            assertEquals("A3", page.next().getCode());
            assertFalse(page.hasNext());
        }
    }

    @Test
    void aMongoDaoAnswersAgainAfterAFailedQuery() throws Exception {
        client.getDatabase("e23").getCollection("e23_notes").insertOne(new Document("code", "A1"));
        try (MongoEntityDAO dao = new MongoEntityDAO()) {
            assertThrows(Exception.class, () -> dao.find(docsContext(), new EntityContext(), notes("{code: {$bad: 1}}", "ID", "code"), List.of("ID")).hasNext());
            assertEquals("A1", dao.find(docsContext(), new EntityContext(), notes(null, "ID", "code"), List.of("ID")).next().getCode());
        }
    }

    @Test
    void aMongoUpdateOfANestedFieldKeepsTheFieldsBesideIt() throws Exception {
        var notes = client.getDatabase("e23").getCollection("e23_notes");
        notes.insertOne(Document.parse("{code: 'A1', info: {note: 'blue', size: 'L'}}"));
        EntitySlice slice = new EntitySlice();
        slice.getOavs().put("ID", new EntityOav("A1"));
        slice.getOavs().put("NOTE", new EntityOav("red"));
        try (MongoEntityDAO dao = new MongoEntityDAO()) {
            dao.update(docsContext(), new EntityContext(), notes(null, "ID", "code", "NOTE", "info.note"), slice);
        }
        assertEquals(Document.parse("{note: 'red', size: 'L'}"), notes.find().first().get("info"));
    }

    @Test
    void aServiceFoundByIdNamesItsMethodsAsTheListingDoes() throws Exception {
        EntitySlice service = new ServiceEntityDAO().findById(null, new EntityContext(), new EntitySliceDefinition(), List.of(), new EntityOav("KS_199_02"));
        assertEquals("KS_199_02/SIG.URL", service.getOavs().get("I/11").getValue().toString());
    }

    @Test
    void theServiceClassesAreReadFromAClassFolder() throws Exception {
        FilterModel filter = new FilterModel();
        filter.setOav("G/10");
        filter.setOperator(FilterModel.Operator.contains);
        filter.setValue("E23_SVC/CRT");
        assertTrue(ServiceMethodEntityDAO.getClassesFromResource("com.telbetix.kokos.service", List.of()).contains(E23_SVC.class));
        assertEquals(Set.of(E23_SVC.class), ServiceMethodEntityDAO.getClassesFromResource("com.telbetix.kokos.service", List.of(filter)));
    }

    @Test
    void sourceFilesAreListedByTheirNameWithoutTheLastExtension() throws Exception {
        Path lib = Files.createTempDirectory("e23-sources");
        Files.createDirectories(lib.resolve("SCP_SCH"));
        Files.writeString(lib.resolve("SCP_SCH/a.b.sch"), "");
        Files.writeString(lib.resolve("SCP_SCH/README"), "");
        SourceLibrary library = new SourceLibrary();
        library.setPath(lib);
        App app = new App();
        app.setLibraries(new LinkedHashMap<>(Map.of("src", library)));
        ExecutionContext context = new ExecutionContext();
        context.setApp(app);
        EntitySliceDefinition def = new EntitySliceDefinition();
        def.setParameter("SCP_SCH");
        List<String> codes = new ArrayList<>();
        new SourceFileEntityDAO().find(context, new EntityContext(), def, List.of()).forEachRemaining(slice -> codes.add(slice.getCode()));
        assertEquals(List.of("README", "a.b"), codes.stream().sorted().toList());
    }
}
