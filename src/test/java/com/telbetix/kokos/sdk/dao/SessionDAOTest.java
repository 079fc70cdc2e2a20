package com.telbetix.kokos.sdk.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.entrypoint.restapi.Main;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Session data in Redis: variables saved for a session reach the context of that session's FUNs
 * on a started me-java-example; locks are held by one owner at a time.
 */
class SessionDAOTest {

    private static int port;

    @BeforeAll
    static void start() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    private static SessionDAO session(String id) {
        KokosUser user = new KokosUser();
        user.setSessionId(id);
        user.setApp("standard");
        return new SessionDAO(user);
    }

    @Test
    void savedVariablesReachTheContextOfTheSessionsFunsUntilCleared() throws Exception {
        String id = "test-" + UUID.randomUUID();
        SessionDAO session = session(id);
        session.saveVariables(Map.of("COMPANY", "ACME"), 60);
        String payload = MicroExecutorTestSupport.executeFunPayload("EXB", "SDK_TEST_025", "SESSION", "COMPANY", "JOHN")
                .replace("\"s-1\"", "\"" + id + "\"");
        String body = MicroExecutorTestSupport.post(port, "/api/v2/executeFun", payload, "Accept", "application/telbetix-json").body();
        assertEquals("ACME", new ObjectMapper().readTree(body).get("rows").get(0).get("cells").get("VALUE").get("value").asText());

        session.clear();
        assertTrue(session.readVariables().isEmpty());
    }

    @Test
    void aLockHasOneOwnerUntilItReleasesIt() {
        SessionDAO session = session("test-" + UUID.randomUUID());
        assertTrue(session.tryAcquireLock("refresh", "A", 10_000));
        assertFalse(session.tryAcquireLock("refresh", "B", 10_000));
        assertFalse(session.releaseLock("refresh", "B"));
        assertTrue(session.isLockOwnedBy("refresh", "A"));
        assertTrue(session.releaseLock("refresh", "A"));
        assertTrue(session.tryAcquireLock("refresh", "B", 10_000));
        session.clear();
    }
}
