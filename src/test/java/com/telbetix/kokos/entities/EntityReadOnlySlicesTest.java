/*
 * Starts a micro executor on a temporary home whose web library holds one YAML and three Java
 * entity definitions, next to two local HTTP servers that answer OData and release-search requests
 * from JSON files. Each test builds a FUN of service E23_SVC with call and reads one column of the
 * answered rows with column. The tests check list, filter, find-by-id and find-many results, and
 * the message answered when a create or delete is attempted. The port and the library paths are
 * set once in start and shared by every test, so the servers and the executor are up before any
 * call.
 */
package com.telbetix.kokos.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.entrypoint.restapi.Main;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.discogs.DiscogsServer;
import stubs.odata.ODataServer;

/**
 * Read-only entities through a started micro executor: an OData entity set (YAML definition) served
 * by the OData stand-in, Discogs releases (Java definition, main and secondary web service) served by
 * the Discogs stand-in, and a program entity (dao.program's StringEntityDAO).
 */
class EntityReadOnlySlicesTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * port is the executor's HTTP port; lib is the libs/web root passed as the web library; bare
     * is a library folder with no ENTITIES subfolder, used only by the test over all definitions.
     */
    private static int port;
    private static Path lib;
    private static Path bare;

    @BeforeAll
    static void start() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        // Both servers read their data from this folder.
        Path services = Files.createDirectories(home.resolve("services"));
        // Three products with IDs 1 to 3; the filter, by-id and IDS(1;3) assertions below depend
        // on these IDs and on this order.
        Files.writeString(services.resolve("Products.json"), """
                [{"ProductID": 1, "ProductName": "Chai", "UnitPrice": 18}, {"ProductID": 2, "ProductName": "Chang", "UnitPrice": 19},
                 {"ProductID": 3, "ProductName": "Aniseed Syrup", "UnitPrice": 10}]
                """);
        // Two releases with ids 10 and 11; the first entry of release 10's tracklist is what TRACK
        // yields in the detail test.
        Files.writeString(services.resolve("releases.json"), """
                [{"id": 10, "title": "Kind of Blue", "year": 1959, "tracklist": ["So What", "Freddie Freeloader"]},
                 {"id": 11, "title": "Time Out", "year": 1959, "tracklist": ["Blue Rondo a la Turk"]}]
                """);
        // Each server gets its own free port, and the port is then baked into the definitions with
        // formatted, so the definitions can only be written after the ports are chosen.
        int odataPort = MicroExecutorTestSupport.freePort();
        new ODataServer(services).start(odataPort);
        int discogsPort = MicroExecutorTestSupport.freePort();
        // The server is given the same token string that DGREL sends as its token service
        // parameter.
        new DiscogsServer(services.resolve("releases.json"), "T0K").start(discogsPort);

        // createDirectories returns libs/web/ENTITIES, and getParent gives libs/web, the library
        // root whose ENTITIES folder holds the definitions.
        lib = Files.createDirectories(home.resolve("libs/web/ENTITIES")).getParent();
        // ID and NAME are mapped from ProductID and ProductName; the filter FLT(Oav(NAME) ...) and
        // the column names in the tests refer to these OAV ids.
        Files.writeString(lib.resolve("ENTITIES/ODPRD.yaml"), """
                type: OD
                parameter: PRD
                description: Products
                idOav: ID
                descriptionOav: NAME
                dataSources:
                  northwind: {type: ODATA_SERVICE, api: "http://127.0.0.1:%d/V4/Products", odataVersion: "4"}
                oavs:
                  ID: {description: Id, dataType: STRING, mappings: [{type: JSON_FIELD, jsonPath: {path: ProductID}}]}
                  NAME: {description: Name, dataType: STRING, mappings: [{type: JSON_FIELD, jsonPath: {path: ProductName}}]}
                """.formatted(odataPort));
        // %1$d puts the one Discogs port into both endpoints. The secondary endpoint's [id] is
        // filled with the key on find by id, and TRACK, with showInList false, stays empty in list
        // rows, as the Discogs test asserts.
        Files.writeString(lib.resolve("ENTITIES/DGREL.java"), """
                import com.telbetix.kokos.entities.annotations.*;

                @TelbetixObj(type = "DGREL", description = "Releases")
                @WebService(name = "DiscoGS", dataSourceId = "discogs", endpoint = "http://127.0.0.1:%1$d/database/search?q=jazz", method = "GET",
                        serviceParameters = {@ServiceParameter(name = "token", value = "T0K")})
                @SecondaryService(name = "release", endpoint = "http://127.0.0.1:%1$d/releases/[id]", method = "GET",
                        serviceParameters = {@ServiceParameter(name = "token", value = "T0K")})
                public class DGREL {
                    @Id @TelbetixOav(id = "ID", type = "", description = "Id") @JsonPath(path = "id") private String id;
                    @Description @TelbetixOav(id = "TITLE", type = "", description = "Title") @JsonPath(path = "title") private String title;
                    @TelbetixOav(id = "TRACK", type = "", description = "First track") @JsonPath(path = "tracklist")
                    @SecondaryServiceField(showInList = false) private String track;
                }
                """.formatted(discogsPort));
        // A program-backed entity; the test shows that find by id answers the key itself as the
        // G/40 description.
        Files.writeString(lib.resolve("ENTITIES/PGSTR.java"), """
                import com.telbetix.kokos.entities.annotations.*;

                @TelbetixObj(type = "PGSTR", description = "Free text")
                @Program(name = "StringEntityDAO")
                public class PGSTR {
                    @Id @TelbetixOav(id = "G/12", type = "", description = "Code") private String code;
                    @Description @TelbetixOav(id = "G/40", type = "", description = "Description") private String description;
                }
                """);
        // Backed by GenericEntityDAO; listing it yields the entity types defined across the app's
        // libraries, including DGREL, PGSTR and PGALL.
        Files.writeString(lib.resolve("ENTITIES/PGALL.java"), """
                import com.telbetix.kokos.entities.annotations.*;

                @TelbetixObj(type = "PGALL", description = "Entities")
                @Program(name = "GenericEntityDAO")
                public class PGALL {
                    @Id @TelbetixOav(id = "G/12", type = "", description = "Code") private String code;
                    @Description @TelbetixOav(id = "G/40", type = "", description = "Description") private String description;
                }
                """);
        bare = Files.createDirectories(home.resolve("libs/bare"));
        port = MicroExecutorTestSupport.freePort();
        // The config with this port is written first, then Main is launched against that same
        // port.
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    static JsonNode call(String function, String t, String p, String k, String input) throws Exception {
        // The default libraries member names only the web library at lib.
        return call(function, t, p, k, input, "\"web\": {\"path\": \"" + lib + "\"}");
    }

    /** A FUN of the app whose libraries are the JSON members given. */
    static JsonNode call(String function, String t, String p, String k, String input, String libraries) throws Exception {
        // Arguments fill the block in order, e.g. call("FND.BID", "OD", "PRD", "3", "") gives obj1
        // {"t":"OD","p":"PRD","k":"3"}, which addresses entity ODPRD with key 3. INPUT and the
        // libraries members are inserted as raw JSON text.
        String body = """
                {"fun": {"component": "EXB", "service": "E23_SVC", "function": "%s", "obj1": {"t": "%s", "p": "%s", "k": "%s"}, "INPUT": "%s"},
                 "context": {"user": {"sessionId": "s-1", "username": "JOHN", "app": "web"}, "locale": "en",
                             "app": {"libraries": {%s}}}}
                """.formatted(function, t, p, k, input, libraries);
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/v2/executeFun", body, "Accept", "application/telbetix-json").body());
    }

    /**
     * Keeps row order, with one value of the named column per row, e.g. NAME over the unfiltered
     * products gives the three names in file order.
     */
    static List<String> column(JsonNode answer, String name) {
        return EntityManagerTest.rows(answer).stream().map(row -> row.get(name)).toList();
    }

    @Test
    void anODataEntitySetIsReadFilteredAndRefusesWrites() throws Exception {
        assertEquals(List.of("Chai", "Chang", "Aniseed Syrup"), column(call("FND", "OD", "PRD", "", ""), "NAME"));
        // An equality filter on NAME leaves the single row with ProductID 2.
        assertEquals(List.of("2"), column(call("FND", "OD", "PRD", "", "FLT(Oav(NAME) Ope(EQ) Val(Chang))"), "ID"));
        assertEquals(List.of("Aniseed Syrup"), column(call("FND.BID", "OD", "PRD", "3", ""), "NAME"));
        // IDS(1;3) fetches two keys in one call, answered in the order given.
        assertEquals(List.of("Chai", "Aniseed Syrup"), column(call("FND.MNY", "OD", "PRD", "", "IDS(1;3)"), "NAME"));
        // A refused create is answered as a message in the body, not as a failed request.
        assertEquals("Creation of the entity ODPRD is not permitted", call("CRT", "OD", "PRD", "4", "NAME(Tofu)").at("/messages/0/message").asText());
    }

    @Test
    void anODataFilterOfAnOperatorOtherThanEqualsOrInListIsRefused() throws Exception {
        JsonNode answer = call("FND", "OD", "PRD", "", "FLT(Oav(NAME) Ope(NE) Val(Chang))");
        // The whole answer is passed as the failure message so a mismatch shows what came back.
        assertEquals("Filter notEquals not handled yet", answer.at("/messages/0/message").asText(), answer.toString());
    }

    @Test
    void discogsReleasesListFromTheSearchAndDetailFromTheRelease() throws Exception {
        JsonNode list = call("FND", "DG", "REL", "", "");
        assertEquals(List.of("Kind of Blue", "Time Out"), column(list, "TITLE"), list.toString());
        // List rows come from the search endpoint only, so the secondary-only TRACK is empty in
        // every row.
        assertTrue(column(list, "TRACK").stream().allMatch(String::isEmpty));
        JsonNode release = call("FND.BID", "DG", "REL", "10", "");
        // Find by id calls the release endpoint for key 10, and the tracklist array mapped to
        // TRACK gives its first element.
        assertEquals(List.of("So What"), column(release, "TRACK"), release.toString());
        assertEquals("Deletion of the entity DGREL is not permitted", call("DEL", "DG", "REL", "10", "").at("/messages/0/message").asText());
    }

    @Test
    void aProgramEntityIsItsCode() throws Exception {
        JsonNode text = call("FND.BID", "PG", "STR", "Hello", "");
        assertEquals(List.of("Hello"), column(text, "G/40"), text.toString());
        assertEquals("Creation of the entity PGSTR is not permitted", call("CRT", "PG", "STR", "Hi", "").at("/messages/0/message").asText());
    }

    @Test
    void theProgramEntityOfAllDefinitionsSkipsALibraryWithoutEntities() throws Exception {
        // Both web and bare are passed; containsAll only requires these three types to be present,
        // and the bare library contributes none without making the call fail.
        JsonNode all = call("FND", "PG", "ALL", "", "", "\"web\": {\"path\": \"%s\"}, \"bare\": {\"path\": \"%s\"}".formatted(lib, bare));
        assertTrue(column(all, "G/12").containsAll(List.of("DGREL", "PGSTR", "PGALL")), all.toString());
    }
}
