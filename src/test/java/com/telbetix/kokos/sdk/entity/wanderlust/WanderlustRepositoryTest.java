/*
 * Runs the whole executor against real stores and checks entity data written and read through the
 * Entity tool. Each entity is split into slices held by different sources and joined on its id
 * OAV. Setup runs once and does four things: it starts an in-memory MongoDB server, writes YAML
 * data source and entity definitions into a fresh library, recreates two tables in PostgreSQL and
 * MariaDB on their usual local ports, and starts Main on a free port. Each test builds a tool for
 * one entity class, writes entities, and reads them back through the tool and straight from a
 * store. The stores and the service's slice map outlive each test, so every test uses its own ids.
 */
package com.telbetix.kokos.sdk.entity.wanderlust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.telbetix.kokos.restapi.Main;
import com.telbetix.kokos.sdk.ExecutionContextManager;
import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;
import com.telbetix.kokos.sdk.entity.model.query.PaginationModel;
import com.telbetix.kokos.sdk.entity.model.query.enums.LogicalOperator;
import com.telbetix.kokos.sdk.entity.model.query.enums.Operator;
import com.telbetix.kokos.sdk.entity.model.query.enums.Order;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.FindResult;
import com.telbetix.kokos.sdk.entity.wanderlust.model.Entity;
import com.telbetix.kokos.sdk.entity.wanderlust.tools.EntityDataToolManager;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.dto.ExecutionContextDTO;
import com.telbetix.kokos.sdk.model.dto.KokosUserDTO;
import com.telbetix.kokos.sdk.util.mapper.AppMapper;
import com.telbetix.kokos.service.WLSVC_TEST;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The wanderlust repository registered by me-java-restapi's Main, through the Entity tool: CNCLI
 * with a MongoDB master slice and a slice served by the WLSVC_TEST service, CNSQL with a
 * PostgreSQL master, a MariaDB slice and a JSON file slice.
 */
class WanderlustRepositoryTest {

    /**
     * Connection URLs for the test's own SQL setup; the same hosts and ports appear in
     * data_source_definition.yaml for the executor.
     */
    static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";
    static final String MARIA = "jdbc:mariadb://127.0.0.1:3306/test";
    /**
     * Shared by every test; set in start and closed in stop.
     */
    private static MongoServer mongo;
    private static MongoClient client;
    /**
     * The library directory; sqlAndFileSlicesJoined reads the JSON file slice from under it.
     */
    private static Path lib;

    @BeforeAll
    static void start() throws Exception {
        // bind with no port picks a free one, which then goes into the Mongo URI used by both the
        // client and the YAML.
        mongo = new MongoServer(new MemoryBackend());
        String mongoUri = "mongodb://127.0.0.1:" + mongo.bind().getPort();
        client = MongoClients.create(mongoUri);
        Path home = MicroExecutorTestSupport.newHome();
        lib = Files.createDirectories(home.resolve("libs/demo"));
        // The source ids mongo, pg and maria defined here are what the entity definitions below
        // refer to by id; the maria URI turns on ANSI_QUOTES so that double-quoted names are read
        // as identifiers there.
        Files.writeString(lib.resolve("data_source_definition.yaml"), """
                mongo: {type: DOCUMENT_DATABASE, uri: "%s", database: wl}
                pg: {type: RELATIONAL_DATABASE, uri: "postgresql://127.0.0.1:5432/test", username: postgres, password: ""}
                maria: {type: RELATIONAL_DATABASE, uri: "mariadb://127.0.0.1:3306/test?sessionVariables=sql_mode=ANSI_QUOTES", username: root, password: ""}
                """.formatted(mongoUri));
        Files.createDirectories(lib.resolve("ENTITIES"));
        // CNCLI keeps CODE, NAME and AGE in the customers collection and CITY in the SERVICE
        // slice; CODE is mapped into that slice too, which is how the two halves are joined.
        Files.writeString(lib.resolve("ENTITIES/CNCLI.yaml"), """
                entityClass: CNCLI
                title: Customers
                idOav: CODE
                oavs: {CODE: {title: Code}, NAME: {title: Name}, AGE: {title: Age, dataType: INTEGER}, CITY: {title: City}}
                dataDefinition:
                  dataSourceDefinition: {type: DOCUMENT_DATABASE, id: mongo, collectionName: customers}
                  extraDataSourceDefinitions:
                    svc: {type: SERVICE, name: WLSVC_TEST}
                  oavs:
                    CODE: {mapping: {key: code}, extraMappings: [{defId: svc}]}
                    NAME: {mapping: {key: name}}
                    AGE: {mapping: {key: age}}
                    CITY: {mapping: {defId: svc}}
                """);
        // CNMBR has a base query that limits reads to active documents, and a TTL index on seen
        // that meets an index made by hand in its test.
        Files.writeString(lib.resolve("ENTITIES/CNMBR.yaml"), """
                entityClass: CNMBR
                idOav: CODE
                oavs: {CODE: {}, NAME: {}, SEEN: {}}
                dataDefinition:
                  dataSourceDefinition: {type: DOCUMENT_DATABASE, id: mongo, collectionName: members, query: '{"active": true}'}
                  oavs:
                    CODE: {mapping: {key: code}}
                    NAME: {mapping: {key: name}}
                    SEEN: {mapping: {key: seen, indexTTLDefinition: {expireAfterSeconds: 3600}}}
                """);
        // CNSQL splits one entity over three stores: ID, NAME and PRICE in wl_master, CITY in the
        // MariaDB table wl_extra, and NOTE in a JSON file; ID is mapped into each one so that the
        // slices can be joined.
        Files.writeString(lib.resolve("ENTITIES/CNSQL.yaml"), """
                entityClass: CNSQL
                idOav: ID
                oavs: {ID: {}, NAME: {}, PRICE: {dataType: INTEGER}, CITY: {}, NOTE: {}}
                dataDefinition:
                  dataSourceDefinition: {type: RELATIONAL_DATABASE, id: pg, table: wl_master}
                  extraDataSourceDefinitions:
                    maria: {type: RELATIONAL_DATABASE, table: wl_extra}
                    file: {type: FS, filePath: data/notes.json}
                  oavs:
                    ID: {mapping: {columnName: id, tableName: wl_master}, extraMappings: [{defId: maria, columnName: id, tableName: wl_extra}, {defId: file, documentKey: id}]}
                    NAME: {mapping: {columnName: name, tableName: wl_master}}
                    PRICE: {mapping: {columnName: price, tableName: wl_master}}
                    CITY: {mapping: {defId: maria, columnName: city, tableName: wl_extra}}
                    NOTE: {mapping: {defId: file, documentKey: note}}
                """);
        // Registers the library under app demo, which context() looks up.
        Files.writeString(home.resolve("etc/kokos/apps.yaml"), """
                libs:
                  demo: {path: "%s"}
                apps:
                  demo: {libs: [demo]}
                """.formatted(lib));
        // Each run starts from empty tables, so ids from earlier runs do not collide with the
        // creates below.
        sql(PG, "DROP TABLE IF EXISTS wl_master", "CREATE TABLE wl_master (id varchar(10) PRIMARY KEY, name varchar(40), price integer)");
        sql(MARIA, "DROP TABLE IF EXISTS wl_extra", "CREATE TABLE wl_extra (id varchar(10) PRIMARY KEY, city varchar(40))");
        // Main is started last, after every file it reads at start has been written.
        int port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    @AfterAll
    static void stop() {
        client.close();
        mongo.shutdown();
    }

    /**
     * Runs the statements in turn on one connection; the user is postgres for the PostgreSQL URL
     * and root otherwise, both with the empty password the YAML uses.
     */
    static void sql(String url, String... statements) throws Exception {
        try (var connection = DriverManager.getConnection(url, url.contains("postgresql") ? "postgres" : "root", "");
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Builds the execution context a tool needs: app demo as loaded from apps.yaml, and user JOHN
     * of that app; it only works after Main has loaded the configuration.
     */
    static ExecutionContext context() throws Exception {
        ExecutionContextDTO dto = new ExecutionContextDTO();
        dto.setApp(AppMapper.toDTO(MicroExecutorBaseConfiguration.getInstance().getApps().get("demo")));
        KokosUserDTO user = new KokosUserDTO();
        user.setSessionId("s-1");
        user.setUsername("JOHN");
        user.setApp("demo");
        dto.setUser(user);
        return ExecutionContextManager.createContext(dto, new ServiceCaller());
    }

    /**
     * Tests pass the entity class as a type and a parameter, for example CN and CLI for CNCLI; the
     * caller must close the tool.
     */
    static EntityDataToolManager tool(String type, String parameter) throws Exception {
        EntityDataToolManager tool = new EntityDataToolManager();
        tool.init(context(), type, parameter);
        return tool;
    }

    /**
     * Takes alternating OAV names and values; an odd number of arguments fails with
     * ArrayIndexOutOfBoundsException on the last name, and a name that is not a String fails with
     * ClassCastException.
     */
    static Entity entity(Object... oavs) {
        Entity entity = new Entity();
        for (int i = 0; i < oavs.length; i += 2) {
            entity.setOavValue((String) oavs[i], oavs[i + 1]);
        }
        return entity;
    }

    /**
     * Collects one OAV of each found entity as text, in the order returned; an entity without that
     * OAV adds an empty string.
     */
    static List<String> codes(FindResult<Entity> result, String oav) {
        List<String> codes = new ArrayList<>();
        result.forEach(e -> codes.add(e.getOavValue(oav).orElse("").toString()));
        return codes;
    }

    @Test
    void mongoAndServiceSlicesJoined() throws Exception {
        EntityDataToolManager tool = tool("CN", "CLI");
        // Uses a local RabbitMQ broker with the default factory settings; the queue is bound
        // before any create so the event a create publishes is not missed.
        try (Connection rabbit = new ConnectionFactory().newConnection(); Channel channel = rabbit.createChannel()) {
            channel.exchangeDeclare("telbetixBusinessEvtExchange", "topic", true);
            // A server-named queue that is exclusive to this connection and is removed when the
            // connection closes.
            String queue = channel.queueDeclare().getQueue();
            channel.queueBind(queue, "telbetixBusinessEvtExchange", "BUSINESS_EVT_QUEUE.in");
            for (int i = 1; i <= 5; i++) {
                // Five customers, C1 to C5: odd numbers get NAME OddN and even ones EvenN, AGE is
                // 20 plus N, and CITY is CityN.
                tool.create(entity("CODE", "C" + i, "NAME", i % 2 == 0 ? "Even" + i : "Odd" + i, "AGE", 20 + i, "CITY", "City" + i));
            }
            // Takes one message with auto-ack; only that first one is checked, although five
            // creates ran.
            GetResponse event = channel.basicGet(queue, true);
            assertNotNull(event, "a business event for the create");
            assertTrue(new String(event.getBody(), StandardCharsets.UTF_8).contains("CNCLI_CREATE"));
        }
        // Read straight from the customers collection, bypassing the tool, to see the master slice
        // as stored.
        assertEquals("Odd3", client.getDatabase("wl").getCollection("customers").find(new Document("code", "C3")).first().get("name"));
        // CITY is held in the service's own map keyed by CODE, not in the Mongo document.
        assertEquals("City3", WLSVC_TEST.SLICES.get("C3").get("CITY"));

        // findById has to join both slices: NAME comes from Mongo and CITY from the service.
        Entity found = tool.findById("C2");
        assertEquals("Even2", found.getOavValue("NAME").orElseThrow());
        assertEquals("City2", found.getOavValue("CITY").orElseThrow());

        // filter and sort on the master slice, a page of two, then the next page by the cursor
        FilterModel odd = new FilterModel("NAME", Operator.contains, "Odd");
        OrderByModel byAgeDesc = new OrderByModel();
        byAgeDesc.setOav("AGE");
        byAgeDesc.setOrder(Order.DESC);
        // The odd names are C1, C3 and C5 with AGE 21, 23 and 25; sorted by AGE descending and cut
        // at two, the first page is C5 then C3.
        EntityQuery page = EntityQuery.builder().filters(List.of(odd)).orderByConditions(List.of(byAgeDesc))
                .pagination(PaginationModel.builder().limit(2).build()).build();
        FindResult<Entity> first = tool.find(page);
        List<Entity> firstPage = new ArrayList<>();
        first.forEach(firstPage::add);
        assertEquals(List.of("C5", "C3"), firstPage.stream().map(e -> e.getOavValue("CODE").orElseThrow()).toList());
        assertEquals("City5", firstPage.getFirst().getOavValue("CITY").orElseThrow());
        // The cursor holds the sort key and id of the last row shown, AGE 23 and CODE C3, so the
        // next page starts after C3 and holds only C1.
        String cursor = PaginationModel.encode(Map.of("AGE", 23, "CODE", "C3"));
        assertEquals(List.of("C1"), codes(tool.find(page.withPagination(PaginationModel.builder().limit(2).cursor(cursor).build())), "CODE"));

        // offset page with its total
        FindResult<Entity> offset = tool.find(page.withPagination(PaginationModel.builder().limit(2).offset(2).build()));
        // Skipping two of the three odd rows leaves C1; the total counts all three matches, not
        // just the page.
        assertEquals(List.of("C1"), codes(offset, "CODE"));
        assertEquals(3, offset.getMetadata().getPagination().getTotalItems());

        // a filter on an OAV of the service slice is applied on the joined entities
        assertEquals(List.of("C4"), codes(tool.find(EntityQuery.builder()
                .filters(List.of(new FilterModel("CITY", Operator.equals, "City4"))).build()), "CODE"));

        // The update carries every OAV; NAME goes to Mongo and CITY to the service slice.
        tool.update("C1", entity("CODE", "C1", "NAME", "Renamed", "AGE", 21, "CITY", "Moved"));
        Entity updated = tool.findById("C1");
        assertEquals("Renamed", updated.getOavValue("NAME").orElseThrow());
        assertEquals("Moved", WLSVC_TEST.SLICES.get("C1").get("CITY"));

        // Deleting removes both slices: the lookup afterwards throws and the service map no longer
        // holds C1.
        tool.delete("C1");
        assertThrows(RepositoryException.class, () -> tool.findById("C1"));
        assertTrue(!WLSVC_TEST.SLICES.containsKey("C1"));
        tool.close();
    }

    @Test
    void aServiceSliceValueWithAnUnpairedBracketIsRefusedNotCut() throws Exception {
        EntityDataToolManager tool = tool("CN", "CLI");
        // C8 is stored first so that the refused update below has a value to leave untouched.
        tool.create(entity("CODE", "C8", "NAME", "Eight", "AGE", 28, "CITY", "Bari"));
        // The CITY value has a closing bracket with no opening one; the write to the service slice
        // is refused with an exception instead of being sent in part.
        assertThrows(Exception.class, () -> tool.update("C8", entity("CODE", "C8", "NAME", "Eight", "AGE", 28, "CITY", "Bari :)")));
        assertThrows(Exception.class, () -> tool.create(entity("CODE", "C9", "NAME", "Nine", "AGE", 29, "CITY", "Bari :)")));
        // The failed update left the earlier CITY in place.
        assertEquals("Bari", WLSVC_TEST.SLICES.get("C8").get("CITY"));
        // The refused create stored no service slice for C9.
        assertTrue(!WLSVC_TEST.SLICES.containsKey("C9"));
        tool.close();
    }

    @Test
    void baseQueryRestrictsOrFiltersAndAnExistingIndexIsKept() throws Exception {
        // Two active members, plus an inactive X1 that shares the name Ann with M1.
        client.getDatabase("wl").getCollection("members").insertMany(List.of(
                new Document("code", "M1").append("name", "Ann").append("active", true),
                new Document("code", "M2").append("name", "Bob").append("active", true),
                new Document("code", "X1").append("name", "Ann").append("active", false)));
        // The index on seen exists before the tool starts, so the tool's setup of the TTL index
        // declared in CNMBR meets an index that is already there.
        client.getDatabase("wl").getCollection("members").createIndex(new Document("seen", 1.0));
        EntityDataToolManager tool = tool("CN", "MBR");
        // The OR filter does not widen the base query: X1 matches on NAME but is inactive, so only
        // M1 comes back.
        assertEquals(List.of("M1"), codes(tool.find(EntityQuery.builder()
                .filters(List.of(new FilterModel("NAME", Operator.equals, "Ann", LogicalOperator.OR))).build()), "CODE"));
        tool.close();
    }

    @Test
    void sqlAndFileSlicesJoined() throws Exception {
        EntityDataToolManager tool = tool("CN", "SQL");
        // The quote in NAME is used again in a filter below; each create writes to PostgreSQL,
        // MariaDB and the JSON file.
        tool.create(entity("ID", "A1", "NAME", "Anna's", "PRICE", 10, "CITY", "Rome", "NOTE", "first"));
        tool.create(entity("ID", "B2", "NAME", "Bruno", "PRICE", 20, "CITY", "Milan", "NOTE", "second"));
        // The JSON file slice is written under the library, at the relative filePath from the
        // definition.
        assertTrue(Files.readString(lib.resolve("data/notes.json")).contains("second"));

        // The three OAVs read back come from three different stores.
        Entity found = tool.findById("A1");
        assertEquals("Anna's", found.getOavValue("NAME").orElseThrow());
        assertEquals("Rome", found.getOavValue("CITY").orElseThrow());
        assertEquals("first", found.getOavValue("NOTE").orElseThrow());

        // a filter with a quote goes to the database as a parameter
        assertEquals(List.of("A1"), codes(tool.find(EntityQuery.builder()
                .filters(List.of(new FilterModel("NAME", Operator.equals, "Anna's"))).build()), "ID"));
        // Of the prices 10 and 20, only 20 is above 15, so only B2 matches; the bound is passed as
        // text.
        assertEquals(List.of("B2"), codes(tool.find(EntityQuery.builder()
                .filters(List.of(new FilterModel("PRICE", Operator.greaterThan, "15"))).build()), "ID"));

        // Every slice of B2 changes in this one update.
        tool.update("B2", entity("ID", "B2", "NAME", "Bruno", "PRICE", 25, "CITY", "Turin", "NOTE", "changed"));
        Entity updated = tool.findById("B2");
        // PRICE comes back as an Integer, which is what the boxed int literal compares equal to.
        assertEquals(25, updated.getOavValue("PRICE").orElseThrow());
        assertEquals("Turin", updated.getOavValue("CITY").orElseThrow());
        assertEquals("changed", updated.getOavValue("NOTE").orElseThrow());

        // After the delete only A1 is left; a query with no filters returns every row.
        tool.delete("B2");
        assertEquals(List.of("A1"), codes(tool.find(EntityQuery.builder().build()), "ID"));
        tool.close();
    }
}
