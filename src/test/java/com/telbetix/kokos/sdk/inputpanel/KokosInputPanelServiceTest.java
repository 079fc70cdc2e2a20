package com.telbetix.kokos.sdk.inputpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.entrypoint.restapi.Main;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An input panel service (SDK_TEST_PANEL) opened and saved through a started me-java-example.
 */
class KokosInputPanelServiceTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    private static JsonNode run(String function, String input) throws Exception {
        return MAPPER.readTree(MicroExecutorTestSupport.post(port, "/api/v2/executeFun",
                MicroExecutorTestSupport.executeFunPayload("EXB", "SDK_TEST_PANEL", function, "", "", "", input), "Accept", "application/telbetix-json").body());
    }

    @Test
    void initDrawsThePanelFieldsDataAndLayout() throws Exception {
        JsonNode panel = run("*INIT", "");
        assertEquals("Name", panel.get("columns").get(0).get("title").asText());
        JsonNode row = panel.get("rows").get(0);
        assertEquals("Ann", row.get("cells").get("NAME").get("value").asText());
        assertEquals("ITX", row.get("cells").get("NAME").get("shape").asText());
        assertEquals("NAME", row.get("layout").get("sections").get(0).get("content").get(0).get("id").asText());
    }

    @Test
    void updateSavesTheValuesBeforeAndAfterAndDrawsThePanelAgain() throws Exception {
        JsonNode saved = run("*UPDATE", "AFTER(NAME(bob)) BEFORE(NAME(Ann))");
        assertEquals("Saved bob (was Ann)", saved.get("messages").get(0).get("message").asText());
        assertEquals("BOB", saved.get("rows").get(0).get("cells").get("NAME").get("value").asText());
    }
}
