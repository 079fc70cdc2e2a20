package com.telbetix.kokos.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.model.Filters;
import com.telbetix.kokos.sdk.entrypoint.restapi.Main;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The entity manager through a started micro executor (me-java-example): the entity DATA_TEST_SAMPLE
 * in four slices, PostgreSQL (master), MariaDB, MongoDB (mongo-java-server) and the StrikeSvc service
 * (its table in MariaDB), defined by YAML for the app "yaml" and by a Java class compiled at run time
 * for the app "java"; the test service E23_SVC runs the Entity tool and the manager on it.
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
        String body = """
                {"fun": {"component": "EXB", "service": "E23_SVC", "function": "%s", "obj1": {"t": "DA", "p": "TA_TEST_SAMPLE", "k": "%s"}, "INPUT": "%s"},
                 "context": {"user": {"sessionId": "s-1", "username": "JOHN", "app": "%s"}, "locale": "en",
                             "app": {"libraries": {"%s": {"path": "%s"}}}}}
                """.formatted(function, code, input, app, app, libs.resolve(app));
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
}
