package com.telbetix.kokos.sdk.caller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.configuration.DataSourceConfigurationManager;
import com.telbetix.kokos.sdk.dao.SessionDAO;
import com.telbetix.kokos.sdk.entrypoint.restapi.Main;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * An ME started with two apps (apps.yaml, each app's libraries' registry.yaml and data sources
 * merged) serves FUNs for both on /api/{app}/v3/executeFun through ServiceCallerV3; the session's
 * variables are read from Redis when the context is created.
 */
class ServiceCallerV3Test {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        for (String[] lib : new String[][]{
                {"base", "COMMON: SDK_TEST_SVC"},
                {"sales", "COMMON: SDK_002_SVC\n    SALES: SDK_002_SVC"},
                {"hr", "HR: SDK_002_SVC"}}) {
            Path dir = Files.createDirectories(home.resolve("libs").resolve(lib[0]));
            Files.writeString(dir.resolve("registry.yaml"), "services:\n  aliases:\n    " + lib[1] + "\n");
        }
        Files.writeString(home.resolve("libs/sales/data_source_definition.yaml"), """
                events: {type: MESSAGE_BROKER, uri: "amqp://guest:guest@127.0.0.1:5672"}
                ledger: {type: LEDGER_SERVICE}
                """);
        Files.writeString(home.resolve("etc/kokos/apps.yaml"), """
                libs:
                  base: {path: "%1$s/libs/base"}
                  sales: {path: "%1$s/libs/sales"}
                  hr: {path: "%1$s/libs/hr"}
                apps:
                  sales: {libs: [sales, base]}
                  hr: {libs: [hr, base]}
                """.formatted(home));
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    private static JsonNode v3(String app, String function, String obj1Code, String sessionId) throws Exception {
        String auth = Base64.getEncoder().encodeToString(MAPPER.writeValueAsString(
                Map.of("sessionId", sessionId, "username", "ANNA")).getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> response = MicroExecutorTestSupport.post(port, "/api/" + app + "/v3/executeFun",
                "{\"component\": \"EXB\", \"service\": \"SDK_002_SVC\", \"function\": \"%s\", \"obj1\": {\"t\": \"\", \"p\": \"\", \"k\": \"%s\"}}"
                        .formatted(function, obj1Code),
                "Accept", "application/telbetix-json", "X-Data-Auth", auth);
        assertEquals(200, response.statusCode(), response.body());
        return MAPPER.readTree(response.body());
    }

    private static String cell(JsonNode table, String column) {
        return table.get("rows").get(0).get("cells").get(column).get("value").asText();
    }

    @Test
    void eachAppOfTheMicroExecutorRunsFunsWithItsOwnMergedRegistry() throws Exception {
        JsonNode sales = v3("sales", "APP", "", "s-1");
        assertEquals("sales", cell(sales, "APP"));
        assertEquals("ANNA", cell(sales, "USER"));
        // the app's first library wins over the libraries after it
        assertEquals("COMMON=SDK_002_SVC,SALES=SDK_002_SVC", cell(sales, "ALIASES"));
        // each data source's type picks its class (ServiceLoader); an unknown type stays generic
        assertTrue(cell(sales, "SOURCES").contains("events=MessageBrokerDataSource,ledger=GenericDataSource"), cell(sales, "SOURCES"));
        JsonNode hr = v3("hr", "APP", "", "s-1");
        assertEquals("hr", cell(hr, "APP"));
        assertEquals("COMMON=SDK_TEST_SVC,HR=SDK_002_SVC", cell(hr, "ALIASES"));

        HttpResponse<String> unknown = MicroExecutorTestSupport.post(port, "/api/nope/v3/executeFun",
                "{\"component\": \"EXB\", \"service\": \"SDK_002_SVC\", \"function\": \"APP\"}");
        assertEquals(400, unknown.statusCode());
        assertTrue(unknown.body().contains("unknown app nope"));
    }

    @Test
    void theSessionVariablesOfTheUsersAppAreReadWhenTheContextIsCreated() throws Exception {
        String sessionId = "s-" + System.nanoTime();
        KokosUser user = new KokosUser();
        user.setSessionId(sessionId);
        user.setApp("sales");
        new SessionDAO(user).saveVariables(Map.of("CITY", "Rome"), 60);
        try (Jedis redis = new Jedis("127.0.0.1", 6379)) {
            assertEquals("Rome", redis.hget(sessionId + "_sales_variables", "CITY"));
            assertEquals("Rome", cell(v3("sales", "VAR", "CITY", sessionId), "VALUE"));
            // keyed per app: the same session has no variables in the other app
            assertEquals("null", cell(v3("hr", "VAR", "CITY", sessionId), "VALUE"));
        } finally {
            new SessionDAO(user).clear();
        }
    }

    @Test
    void aKeyValueSourceTakesItsPartsFromTheUriResolvedWithTheSessionVariables() throws Exception {
        SourceLibrary lib = new SourceLibrary();
        lib.setPath(Files.createTempDirectory("kv"));
        Files.writeString(lib.getPath().resolve("data_source_definition.yaml"),
                "cache: {type: KEY_VALUE_DATABASE, uri: \"redis://ann:pw@${CACHE_HOST}:6380/2\"}\n");
        KeyValueDatabaseDataSource cache = DataSourceConfigurationManager.replaceVariablesInDatasources(
                DataSourceConfigurationManager.load(new LinkedHashMap<>(Map.of("kv", lib))), Map.of("CACHE_HOST", "cache.local"))
                .get("cache").asKeyValueDatabase();
        assertEquals("cache.local 6380 ann pw 2",
                String.join(" ", cache.getHost(), cache.getPort(), cache.getUser(), cache.getPassword(), cache.getDatabase()));
    }
}
