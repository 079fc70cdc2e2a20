/*
 * Runs TEST_SERVICE's functions end to end. It starts an in-memory MongoDB and writes a library
 * holding a data source definition that points at it and a CHKEY entity definition. It then starts
 * the micro executor's Main on a free port and posts FUNs to /api/v2/executeFun. Answers are
 * checked as parsed JSON, and stored data is read back straight from the database. Every static
 * field is set once in start and shared by both tests. newHome runs before Main.ME_ID is touched
 * because it sets user.home.
 */
package com.telbetix.kokos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.telbetix.kokos.sdk.entrypoint.restapi.Main;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * TEST_SERVICE through a started micro executor (me-java-example): the input panels (CA.INP, CA.INP2
 * over an entity definition) and the installations, keys and modules it keeps through 015's
 * StrikeRepository in the MongoDB of the app's data source X1_X54_01 (mongo-java-server). Its key
 * and licence functions (CA.GCA, CA.GCM, CA.GFL, CA.GC) are not run.
 */
class TEST_SERVICETest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static MongoServer mongo;
    private static MongoClient client;
    private static MongoDatabase db;
    private static int port;
    private static Path lib;

    @BeforeAll
    static void start() throws Exception {
        mongo = new MongoServer(new MemoryBackend());
        String uri = "mongodb://127.0.0.1:" + mongo.bind().getPort();
        client = MongoClients.create(uri);
        // The assertions read their collections from database TELBETIX on the same in-memory
        // server that the micro executor is told to use.
        db = client.getDatabase("TELBETIX");
        Path home = MicroExecutorTestSupport.newHome();
        // The library folder's path is sent with every call in the context's app libraries under
        // the name keys, so the executor finds its YAML files there.
        lib = Files.createDirectories(home.resolve("libs/keys"));
        // YAML flow mapping that declares X1_X54_01 as a DOCUMENT_DATABASE at the in-memory
        // server's URI; the URI is quoted because it contains a colon.
        Files.writeString(lib.resolve("data_source_definition.yaml"), "X1_X54_01: {type: DOCUMENT_DATABASE, uri: \"" + uri + "\"}\n");
        Files.createDirectories(lib.resolve("ENTITIES"));
        // Entity CHKEY keeps its rows in collection X1_X54_02 with id mapped to _id; dataLimite
        // carries entityType D8, which the panel test later expects back as the cell's object
        // type.
        Files.writeString(lib.resolve("ENTITIES/CHKEY.yaml"), """
                type: CH
                parameter: KEY
                description: Installation key
                idOav: id
                dataSources: {keys: {type: DOCUMENT_DATABASE, collectionName: X1_X54_02}}
                oavs:
                  id: {description: Id, dataType: STRING, mappings: [{type: DOCUMENT_FIELD, key: _id}]}
                  ragioneSociale: {description: Company name, entityType: "**", dataType: STRING, mappings: [{type: DOCUMENT_FIELD, key: ragioneSociale}]}
                  dataLimite: {description: Expiry, entityType: D8, entityParameter: "*YYMD", dataType: STRING, mappings: [{type: DOCUMENT_FIELD, key: dataLimite}]}
                """);
        port = MicroExecutorTestSupport.freePort();
        // The YAML only sets the server port (no extra YAML), and it must exist before Main starts
        // reading it.
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        // Returns once the port answers, so the tests can post straight away.
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    @AfterAll
    static void stop() {
        client.close();
        mongo.shutdown();
    }

    /**
     * Builds a FUN with component FBK and service TEST_SERVICE, object 1 carrying only the code k,
     * and a context for user JOHN in app keys with the one library; the body is parsed whatever
     * the HTTP status.
     */
    private static JsonNode call(String function, String obj1Code, String input) throws Exception {
        Map<String, Object> fun = Map.of("component", "FBK", "service", "TEST_SERVICE", "function", function,
                "INPUT", input, "obj1", Map.of("t", "", "p", "", "k", obj1Code));
        String payload = MAPPER.writeValueAsString(Map.of("fun", fun, "context",
                Map.of("user", Map.of("sessionId", "s-1", "username", "JOHN", "app", "keys"), "locale", "en",
                        "app", Map.of("libraries", Map.of("keys", Map.of("path", lib.toString()))))));
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/v2/executeFun", payload, "Accept", "application/telbetix-json").body());
    }

    /**
     * Collects one string field from each document in the order the cursor yields them; a document
     * without the field adds null.
     */
    private static List<String> values(Iterable<Document> documents, String field) {
        List<String> values = new ArrayList<>();
        documents.forEach(document -> values.add(document.getString(field)));
        return values;
    }

    @Test
    void inputPanelsShowTheEntitysAttributes() throws Exception {
        JsonNode panel = call("CA.INP", "K1", "");
        assertEquals("CH", panel.at("/rows/0/cells/codiceCliente/obj/t").asText());
        assertEquals("true", panel.at("/rows/0/cells/ragioneSociale/isEditable").asText());

        // The entity panel takes INPUT's values even though DATALIMITE is written in another case
        // than the attribute dataLimite; 15/01/2024 comes back as 2024-01-15.
        JsonNode entityPanel = call("CA.INP2", "CHKEY", "ragioneSociale(Alfa) DATALIMITE(15/01/2024)");
        assertEquals("Alfa", entityPanel.at("/rows/0/cells/ragioneSociale/value").asText(), entityPanel.toString());
        assertEquals("2024-01-15", entityPanel.at("/rows/0/cells/dataLimite/value").asText());
        // 30/02/2024 is not a real date, so the panel answers an ERROR message rather than a
        // value.
        assertEquals("ERROR", call("CA.INP2", "CHKEY", "ragioneSociale(Alfa) DATALIMITE(30/02/2024)").at("/messages/0/gravity").asText());
        assertEquals("D8", entityPanel.at("/rows/0/cells/dataLimite/obj/t").asText());
        // The column title comes from the attribute's description in CHKEY.yaml.
        assertEquals("Expiry", entityPanel.at("/columns/3/title").asText());
        // No ZZNONE.yaml exists under ENTITIES, so the call answers ERROR.
        assertEquals("ERROR", call("CA.INP2", "ZZNONE", "").at("/messages/0/gravity").asText());
    }

    @Test
    void installationsKeysAndModulesFromSaveToDelete() throws Exception {
        call("CA.IW", "", "numeroLicenza(2001) ragioneSociale(Alfa) codiceVmop(V1)");
        call("CA.IW", "", "numeroLicenza(2002) ragioneSociale(Beta)");
        // A second installation with licence 2001 is refused with an ERROR, whatever the company
        // name.
        assertEquals("ERROR", call("CA.IW", "", "numeroLicenza(2001) ragioneSociale(Gamma)").at("/messages/0/gravity").asText());
        call("CA.CW", "", "numeroLicenza(2001) numeroPostazioni(5) numeroDitte(1) note(prima)");
        call("CA.CW", "", "numeroLicenza(2001) numeroPostazioni(9) numeroDitte(2) note(seconda)");
        call("CA.CW", "", "numeroLicenza(2002) numeroPostazioni(3) numeroDitte(1)");
        // Keys are numbered per licence: licence number plus a two-digit counter, so 2001 gets
        // 200101 then 200102 and 2002 gets 200201.
        assertEquals(List.of("200101", "200102", "200201"), values(db.getCollection("X1_X54_02").find(), "chiave"));

        // Activating modules takes a list split on semicolons (here with a space after it) and
        // answers a REFRESH action.
        assertEquals("REFRESH", call("CA.MW", "", "chiaveInstallazione(200101) codiceModulo(001; 002)").at("/actions/0/type").asText());
        call("CA.MW", "", "chiaveInstallazione(200201) codiceModulo(001)");
        call("CA.MD", "", "chiaveInstallazione(200101) codiceModulo(002)");
        // After 002 is removed from 200101, one module document stays for each key, each with
        // module 001.
        assertEquals(List.of("200101", "200201"), values(db.getCollection("X1_X54_04").find(), "chiaveInstallazione"));

        call("CA.CD", "", "chiaveInstallazione(200101)");
        // Deleting key 200101 leaves the other two keys untouched.
        assertEquals(List.of("200102", "200201"), values(db.getCollection("X1_X54_02").find(), "chiave"));
        call("CA.ID", "", "numeroLicenza(2002)");
        // Deleting licence 2002 also removes its key 200201 and, as the next check shows, the last
        // module document left.
        assertEquals(List.of("2001"), values(db.getCollection("X1_X54_03").find(), "numeroLicenza"));
        assertEquals(List.of("200102"), values(db.getCollection("X1_X54_02").find(), "chiave"));
        assertNull(db.getCollection("X1_X54_04").find().first());
    }
}
