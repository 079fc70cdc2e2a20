/*
 * Starts the example micro executor against a local PostgreSQL and checks the menu, data source,
 * entity authorisation and UI-prop services that read from it. Setup writes a strike library with
 * two data source definitions and a menu file. It then loads xvm.sql, empties its tables and seeds
 * fixed rows, so each run starts from the same data. Every call names the app strike and points
 * the context's library at that folder, so the services find these files by the call rather than
 * by apps.yaml. The tests only read, except the last, which writes the side bar file it then
 * expects.
 */
package com.telbetix.kokos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.entrypoint.restapi.Main;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Year;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Part 009's services through a started micro executor (me-java-example): the menu (MU_247_01) and the
 * entity authorisations (ENTITY_AUTH) read the Strike tables (strike/xvm.sql) from the data source
 * strike_db2_web, here PostgreSQL; the UI props of B£WSME_06.
 */
class Part009ServicesTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The database the data sources and the seed share; setup fails at once if no PostgreSQL
     * listens here.
     */
    private static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";
    private static int port;
    private static Path home;
    /**
     * The strike library folder; call sends its path in each request.
     */
    private static Path lib;

    @BeforeAll
    static void start() throws Exception {
        home = MicroExecutorTestSupport.newHome();
        lib = Files.createDirectories(home.resolve("libs/strike"));
        // strike_db2_web has an empty password, and no_password has none at all; both must give
        // PASSWORD() in the data source info.
        Files.writeString(lib.resolve("data_source_definition.yaml"),
                "strike_db2_web: {type: RELATIONAL_DATABASE, uri: \"postgresql://127.0.0.1:5432/test\", username: postgres, password: \"\"}\n"
                + "no_password: {type: RELATIONAL_DATABASE, uri: \"postgresql://127.0.0.1:5432/test\", username: postgres}\n");
        // Two entries have category Custom with authorisation groups, and Help has no category;
        // the menu test shows which group lets each entry in.
        Files.writeString(lib.resolve("menu.yaml"), """
                - {categoria: Custom, descrizione: Reports, fun: "F(EXB;REP;LST)", gruppoAutorizzazione: "G1|G2"}
                - {descrizione: Help, fun: "F(EXB;HLP;SHW)"}
                - {categoria: Custom, descrizione: Secret, fun: "F(EXB;SEC;SHW)", gruppoAutorizzazione: "G9"}
                """);
        String xvm = new String(Part009ServicesTest.class.getResourceAsStream("/strike/xvm.sql").readAllBytes());
        try (Connection connection = DriverManager.getConnection(PG, "postgres", ""); Statement statement = connection.createStatement()) {
            // Comment lines are removed before splitting on ";" at the end of a line, so a comment
            // holding ";" cannot cut a statement in two.
            for (String sql : xvm.replaceAll("(?m)^--.*$", "").split(";\\s*\\n")) {
                statement.execute(sql);
            }
            // The script may leave rows from earlier runs in place; emptying the tables makes the
            // inserts below the only data.
            for (String table : new String[] {"FFUT", "FOSI", "FCSO", "FMSI", "FCZO", "DATA_ENTITY_GROUP", "DATA_PROFILE_GROUP"}) {
                statement.execute("DELETE FROM XVM." + table);
            }
            // P1's user gets JWL001 and JWL002 through FCZO and group G2 through
            // DATA_PROFILE_GROUP; P2's user gets JWL003 and G1. No FFUT row exists for the users
            // the admin, VMADMIN and MARIO checks use.
            statement.execute("INSERT INTO XVM.FFUT VALUES ('JOHN', 'P1'), ('ANNA', 'P2')");
            statement.execute("INSERT INTO XVM.FOSI VALUES ('JWL001', 'Orders', '01', '02', '03'), ('JWL002', 'Home', '01', '02', ' '),"
                    + " ('JWL003', 'Invoices', '01', '02', '03'), ('XYZ001', 'Other', '01', '02', '03')");
            statement.execute("INSERT INTO XVM.FCSO VALUES ('JWL001', 'F(EXB;ORD;LST)'), ('JWL002', 'F(EXB;HOM;SHW)'), ('JWL003', 'F(EXB;INV;LST)'),"
                    + " ('XYZ001', 'F(EXB;OTH;LST)')");
            statement.execute("INSERT INTO XVM.FMSI VALUES ('01', '02', '03', 'Sales'), ('01', '02', ' ', 'Top')");
            statement.execute("INSERT INTO XVM.FCZO VALUES ('P1', 'JWL001'), ('P1', 'JWL002'), ('P2', 'JWL003')");
            statement.execute("INSERT INTO XVM.DATA_ENTITY_GROUP VALUES ('CNCLI', 'G1')");
            statement.execute("INSERT INTO XVM.DATA_PROFILE_GROUP VALUES ('P1', 'G2'), ('P2', 'G1')");
        }
        port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    static JsonNode call(String user, String service, String function, String input) throws Exception {
        // The values are pasted raw into the JSON, so an input with a quote or backslash would
        // break the body.
        String body = """
                {"fun": {"component": "EXB", "service": "%s", "function": "%s", "INPUT": "%s"},
                 "context": {"user": {"sessionId": "s-1", "username": "%s", "app": "strike", "device": "W"}, "locale": "en",
                             "app": {"libraries": {"strike": {"path": "%s"}}}}}
                """.formatted(service, function, input, user, lib);
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/v2/executeFun", body, "Accept", "application/telbetix-json").body());
    }

    /** The values of a tree's nodes, a folder's children after it in brackets. */
    static String tree(JsonNode nodes) {
        StringBuilder text = new StringBuilder();
        for (JsonNode node : nodes) {
            // A space goes before every node but the first.
            text.append(text.isEmpty() ? "" : " ").append(node.path("value").asText());
            // Recursion writes a folder's children inside brackets, e.g. "Sales [Orders]".
            if (node.path("children").size() > 0) {
                text.append(" [").append(tree(node.path("children"))).append("]");
            }
        }
        return text.toString();
    }

    @Test
    void theMenuHoldsTheProgramsAndFileEntriesOfTheUsersProfile() throws Exception {
        // P1's user: JWL002 has a blank third level and shows as Home, JWL001 falls under Sales,
        // Reports shows since G2 is one of G1|G2, Secret's G9 hides it, and the uncategorised Help
        // goes under Personalizzati.
        assertEquals("Home Sales [Orders] Custom [Reports] Personalizzati [Help]", tree(call("JOHN", "MU_247_01", "GET_MENU", "").path("children")));
        assertEquals("Sales [Invoices] Custom [Reports] Personalizzati [Help]", tree(call("ANNA", "MU_247_01", "GET_MENU", "").path("children")));
        assertEquals("Home Sales [Invoices Orders] Custom [Reports Secret] Personalizzati [Help]",
                tree(call("ADMIN", "MU_247_01", "GET_MENU", "").path("children")));
        assertEquals("value1 [value1]", tree(call("JOHN", "MU_247_01", "GET_MENU_TEST", "").path("children")));
    }

    @Test
    void yearsDataSourcesAndMovements() throws Exception {
        // Mod(1) gives the current year plus one.
        assertEquals(String.valueOf(Year.now().getValue() + 1),
                call("JOHN", "MU_247_01", "GET_ANNO", "Mod(1)").at("/rows/0/cells/ANNO/value").asText());
        assertEquals("URI(postgresql://127.0.0.1:5432/test) USERNAME(postgres) PASSWORD()",
                call("JOHN", "MU_247_01", "HOP.GET_DS_INFO", "Datasource(strike_db2_web)").at("/rows/0/cells/DB_PARAMS/value").asText());
        // An unknown data source answers an empty value instead of an error.
        assertEquals("", call("JOHN", "MU_247_01", "HOP.GET_DS_INFO", "Datasource(none)").at("/rows/0/cells/DB_PARAMS/value").asText());
        // the movements' query is DB2's (CONCAT between operands): a PostgreSQL refuses it
        JsonNode movements = call("JOHN", "MU_247_01", "GET_MOV", "Rep(R1) Cau(C1) Anno(2024) NumOrd(7) Prog(1)");
        assertEquals("ERROR", movements.at("/messages/0/gravity").asText());
        assertTrue(movements.at("/messages/0/message").asText().contains("syntax"), movements.toString());
    }

    @Test
    void theInfoOfADataSourceWithoutPasswordHasAnEmptyOne() throws Exception {
        assertEquals("URI(postgresql://127.0.0.1:5432/test) USERNAME(postgres) PASSWORD()",
                call("JOHN", "MU_247_01", "HOP.GET_DS_INFO", "Datasource(no_password)").at("/rows/0/cells/DB_PARAMS/value").asText());
    }

    @Test
    void entityAuthorisationsComeFromTheProfilesGroups() throws Exception {
        // P2's group G1 holds CNCLI, so it passes, while P1's G2 does not; VMADMIN passes without
        // a profile row, an entity with no group row passes everyone, and a user with no profile
        // row is refused.
        assertEquals("OK", call("ANNA", "ENTITY_AUTH", "AUTH", "ENTITY(CNCLI)").at("/messages/0/message").asText());
        assertEquals("Utente JOHN non autorizzato a entity CNCLI", call("JOHN", "ENTITY_AUTH", "AUTH", "ENTITY(CNCLI)").at("/messages/0/message").asText());
        assertEquals("OK", call("VMADMIN", "ENTITY_AUTH", "AUTH", "ENTITY(CNCLI)").at("/messages/0/message").asText());
        assertEquals("OK", call("JOHN", "ENTITY_AUTH", "AUTH", "ENTITY(OTHER)").at("/messages/0/message").asText());
        assertEquals("Nessun profilo trovato per l'utente MARIO", call("MARIO", "ENTITY_AUTH", "AUTH", "ENTITY(CNCLI)").at("/messages/0/message").asText());
    }

    @Test
    void theSideBarPropsComeFromTheUsersFileAndTheAppBarHasNone() throws Exception {
        // The file is written only now, under the home's etc/kokos, and GET.DRW reads the caller's
        // side bar from it; GET.BAR looks in public/strike, finds no file, and its error names
        // that path.
        Files.writeString(home.resolve("etc/kokos/sideBarWeb.json"), """
                {"columns": [{"name": "ITEM", "title": "Item"}], "rows": [{"cells": {"ITEM": {"value": "Orders"}}}]}
                """);
        JsonNode sideBar = call("JOHN", "Bua3WSME_06", "GET.DRW", "");
        assertEquals("Orders", sideBar.at("/rows/0/cells/ITEM/value").asText(), sideBar.toString());
        JsonNode appBar = call("JOHN", "Bua3WSME_06", "GET.BAR", "");
        assertEquals("Unable to retrieve J1;PATHFILE;public/strike/appBarWeb.json", appBar.at("/messages/0/message").asText());
    }
}
