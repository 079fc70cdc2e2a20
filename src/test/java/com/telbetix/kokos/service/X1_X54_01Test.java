/*
 * Drives service X1_X54_01 end to end through /api/v2/executeFun. It seeds three modules into the
 * X1_X54_01 collection of an in-memory MongoDB and writes a library whose data source definition
 * points at that server. It then starts Main on a free port. One test checks the download answer.
 * The other walks installations, keys and module activations from saving to deleting, and checks
 * both the FUN answers and the collections. The static fields are set once in start and shared by
 * both tests.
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

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * X1_X54_01 served by a started micro executor (me-java-example), the data source X1_X54_01 of the
 * calling app pointing at an in-process MongoDB: two installations, their keys and modules, through
 * /api/v2/executeFun. The key and licence functions (CA.GCA, CA.GCM, CA.GFL, CA.GC) are not run.
 */
class X1_X54_01Test {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static MongoServer mongo;
    private static MongoClient client;
    private static MongoDatabase db;
    private static int port;
    private static Path lib;

    @BeforeAll
    static void start() throws Exception {
        mongo = new MongoServer(new MemoryBackend());
        InetSocketAddress address = mongo.bind();
        String uri = "mongodb://127.0.0.1:" + address.getPort();
        client = MongoClients.create(uri);
        db = client.getDatabase("TELBETIX");
        // The module descriptions read by CA.MAC come from these documents, keyed by module code
        // in _id.
        db.getCollection("X1_X54_01").insertMany(List.of(new Document("_id", "001").append("descrizioneModulo", "Contabilita"),
                new Document("_id", "002").append("descrizioneModulo", "Magazzino"),
                new Document("_id", "003").append("descrizioneModulo", "Paghe")));

        // newHome sets user.home, so it runs before Main.ME_ID loads the SDK.
        Path home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        // The library lives under the home, and each call sends its path as library licenze.
        lib = Files.createDirectories(home.resolve("etc/kokos/libs/licenze"));
        // Block-style YAML; here the URI is left unquoted.
        Files.writeString(lib.resolve("data_source_definition.yaml"), "X1_X54_01:\n  type: DOCUMENT_DATABASE\n  uri: " + uri + "\n");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    @AfterAll
    static void stop() {
        client.close();
        mongo.shutdown();
    }

    @Test
    void downloadTestAnswersTheTextInBase64() throws Exception {
        JsonNode node = call("TRE", "DL", "TextString(hello)").get("children").get(0);
        // Base64 of "hello".
        assertEquals("aGVsbG8=", node.get("value").asText());
        assertEquals("prova.txt", node.get("data").get("FileName").asText());
    }

    @Test
    void installationsKeysAndModulesFromSaveToDelete() throws Exception {
        call("FBK", "CA.IW", "numeroLicenza(1001) ragioneSociale(Alfa) codiceVmop(V1)");
        call("FBK", "CA.IW", "numeroLicenza(1002) ragioneSociale(Beta) codiceVmop(V2)");
        assertEquals("ERROR", call("FBK", "CA.IW", "numeroLicenza(1001) ragioneSociale(Gamma)")
                .get("messages").get(0).get("gravity").asText());
        // The refused duplicate leaves the count at two installations.
        assertEquals(2, db.getCollection("X1_X54_03").countDocuments());

        call("FBK", "CA.CW", "numeroLicenza(1001) numeroPostazioni(5) numeroDitte(1) note(prima)");
        call("FBK", "CA.CW", "numeroLicenza(1001) numeroPostazioni(9) numeroDitte(2) note(seconda)");
        call("FBK", "CA.CW", "numeroLicenza(1002) numeroPostazioni(3) numeroDitte(1) note(unica)");
        // The second key of licence 1001 is 100102: licence number plus a two-digit counter per
        // licence.
        assertEquals(List.of("100101", "100102", "100201"), values(db.getCollection("X1_X54_02").find(), "chiave"));

        // Module codes are split on ';', here with no space after it.
        JsonNode activated = call("FBK", "CA.MW", "chiaveInstallazione(100101) codiceModulo(001;002)");
        assertEquals("REFRESH", activated.get("actions").get(0).get("type").asText());
        call("FBK", "CA.MW", "chiaveInstallazione(100201) codiceModulo(001)");
        assertEquals(List.of("001", "002"), column(call("EXB", "CA.MAC", "Chiave(100101)"), "codiceModulo"));
        // Descriptions follow the codes 001 and 002 as seeded in start.
        assertEquals(List.of("Contabilita", "Magazzino"), column(call("EXB", "CA.MAC", "Chiave(100101)"), "descrizioneModulo"));
        // CA.MNAC answers the seeded modules that the key does not have active.
        assertEquals(List.of("003"), column(call("EXB", "CA.MNAC", "Chiave(100101)"), "codiceModulo"));

        // Key 100101 is not the licence's newest key (100102), key 100201 is.
        JsonNode byModule = call("EXB", "CA.CMF", "CodModulo(001) FlagModulo()");
        assertEquals(List.of("1001", "1002"), column(byModule, "COL2"));
        // Licence 1001 shows Non attivo and 1002 Attivo. With FlagModulo empty both licences are
        // listed, one row each in licence order.
        assertEquals(List.of("Non attivo", "Attivo"), column(byModule, "COL5"));
        // FlagModulo(1) keeps only the licence shown as Attivo.
        assertEquals(List.of("1002"), column(call("EXB", "CA.CMF", "CodModulo(001) FlagModulo(1)"), "COL2"));

        call("FBK", "CA.MD", "chiaveInstallazione(100101) codiceModulo(002)");
        // Deactivating 002 leaves 001 as the key's only active module.
        assertEquals(List.of("001"), column(call("EXB", "CA.MAC", "Chiave(100101)"), "codiceModulo"));

        assertEquals("Chiave 100101 cancellata",
                call("FBK", "CA.CD", "chiaveInstallazione(100101)").get("messages").get(0).get("message").asText());
        // Deleting key 100101 keeps 100102, the other key of the same licence.
        assertEquals(List.of("100102", "100201"), values(db.getCollection("X1_X54_02").find(), "chiave"));
        // The key's module documents go with it, leaving only 100201's.
        assertEquals(List.of("100201"), values(db.getCollection("X1_X54_04").find(), "chiaveInstallazione"));

        call("FBK", "CA.ID", "numeroLicenza(1002)");
        assertEquals(List.of("1001"), values(db.getCollection("X1_X54_03").find(), "numeroLicenza"));
        // Deleting licence 1002 removes its key 100201 as well.
        assertEquals(List.of("100102"), values(db.getCollection("X1_X54_02").find(), "chiave"));
        // The module document of 100201 is removed too, which empties X1_X54_04.
        assertNull(db.getCollection("X1_X54_04").find().first());
    }

    private static JsonNode call(String component, String function, String input) throws Exception {
        // Object 1 is always empty; the component varies, as FBK, EXB and TRE are used.
        Map<String, Object> fun = new HashMap<>(Map.of("component", component, "service", "X1_X54_01", "function", function,
                "INPUT", input, "obj1", Map.of("t", "", "p", "", "k", "")));
        // A v2 call carries its app: here one library, whose data_source_definition.yaml names X1_X54_01.
        String payload = MAPPER.writeValueAsString(Map.of("fun", fun, "context",
                Map.of("user", Map.of("sessionId", "s-1", "username", "JOHN", "app", "standard"), "locale", "en",
                        "app", Map.of("libraries", Map.of("licenze", Map.of("path", lib.toString()))))));
        // The body is parsed whatever the HTTP status, so error answers are read as messages.
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/v2/executeFun", payload,
                "Accept", "application/telbetix-json").body());
    }

    private static List<String> column(JsonNode table, String name) {
        List<String> values = new ArrayList<>();
        // Reads the named cell's value from each row in order; a row without that cell makes get
        // return null and the test fail with a NullPointerException.
        table.get("rows").forEach(row -> values.add(row.get("cells").get(name).get("value").asText()));
        return values;
    }

    private static List<String> values(Iterable<Document> documents, String field) {
        List<String> values = new ArrayList<>();
        documents.forEach(document -> values.add(document.getString(field)));
        return values;
    }
}
