package com.telbetix.kokos.sdk.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.kokos.sdk.entrypoint.restapi.Main;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.testsupport.MicroExecutorTestSupport;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Session locks in Redis (the configuration of a started me-java-example): held by one owner at a
 * time.
 */
class SessionDAOTest {

    @BeforeAll
    static void start() throws Exception {
        Path home = MicroExecutorTestSupport.newHome();
        int port = MicroExecutorTestSupport.freePort();
        MicroExecutorTestSupport.writeMeConfig(home, Main.ME_ID, port, "");
        MicroExecutorTestSupport.start(() -> Main.main(new String[0]), port);
    }

    @Test
    void aLockHasOneOwnerUntilItReleasesIt() {
        KokosUser user = new KokosUser();
        user.setSessionId("test-" + UUID.randomUUID());
        user.setApp("standard");
        SessionDAO session = new SessionDAO(user);
        assertTrue(session.tryAcquireLock("refresh", "A", 10_000));
        assertFalse(session.tryAcquireLock("refresh", "B", 10_000));
        assertFalse(session.releaseLock("refresh", "B"));
        assertTrue(session.isLockOwnedBy("refresh", "A"));
        assertTrue(session.releaseLock("refresh", "A"));
        assertTrue(session.tryAcquireLock("refresh", "B", 10_000));
        session.clear();
    }

    @Test
    void clearKeepsTheDataOfASessionWhoseIdStartsWithThisOne() {
        KokosUser user = new KokosUser();
        user.setSessionId("test-" + UUID.randomUUID());
        user.setApp("standard");
        KokosUser other = new KokosUser();
        other.setSessionId(user.getSessionId() + "0");
        other.setApp("standard");
        new SessionDAO(user).saveVariables(Map.of("CITY", "Rome"), 60);
        new SessionDAO(other).saveVariables(Map.of("CITY", "Milan"), 60);
        new SessionDAO(user).clear();
        assertEquals(Map.of(), new SessionDAO(user).readVariables());
        assertEquals(Map.of("CITY", "Milan"), new SessionDAO(other).readVariables());
        new SessionDAO(other).clear();
    }
}
