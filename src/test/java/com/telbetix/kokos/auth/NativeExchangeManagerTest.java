/*
 * Runs NativeExchangeManager and PKCEManager against the Redis of the shared
 * MicroExecutorBaseConfiguration, then against a URI where nothing listens, which sends them to
 * memory. In both cases an exchange is consumed twice: the first read returns the saved map and
 * the second an empty map, not an error.
 */
package com.telbetix.kokos.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.db.RedisClientFactory;

import java.util.Map;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.RedisClient;

/**
 * One-time native exchange codes and PKCE verifiers: in Redis under native_exchange_* (60 s) and
 * code_verifier_*, and in memory when Redis can't be reached.
 */
class NativeExchangeManagerTest {

    @Test
    void anExchangeIsKeptInRedisWithItsTimeToLiveAndConsumedOnce() {
        NativeExchangeManager manager = new NativeExchangeManager();
        String code = manager.generateCode();
        manager.saveExchange(code, Map.of("accessToken", "a b"), 60);
        try (RedisClient redis = RedisClientFactory.create(MicroExecutorBaseConfiguration.getInstance().getKeyValueDBDataSource())) {
            // TTL in seconds read straight from Redis; it can already have dropped below 60 when
            // read, hence a range rather than equality.
            long ttl = redis.ttl("native_exchange_" + code);
            assertTrue(ttl > 0 && ttl <= 60, "ttl " + ttl);
        }
        assertEquals(Map.of("accessToken", "a b"), manager.consumeExchange(code));
        assertEquals(Map.of(), manager.consumeExchange(code));
    }

    @Test
    void withoutRedisExchangesAndVerifiersLiveInMemory() throws Exception {
        String uri = MicroExecutorBaseConfiguration.getInstance().getKeyValueDBDataSource().getUri();
        // Nothing listens on port 1, so both managers created inside the try work in memory;
        // finally restores the URI so later tests in the same JVM reach Redis again.
        MicroExecutorBaseConfiguration.getInstance().getKeyValueDBDataSource().setUri("redis://127.0.0.1:1");
        try {
            NativeExchangeManager manager = new NativeExchangeManager();
            manager.saveExchange("c1", Map.of("refreshToken", "r"), 60);
            assertEquals(Map.of("refreshToken", "r"), manager.consumeExchange("c1"));
            assertEquals(Map.of(), manager.consumeExchange("c1"));
            PKCEManager pkce = new PKCEManager();
            pkce.saveCodeVerifierState("s1", Map.of("code_verifier", "v"), 60);
            assertEquals("v", pkce.getCodeVerifierState("s1").get("code_verifier"));
            // 43 is the length of a 32-byte digest in unpadded base64url: 32 bytes are 256 bits,
            // and 256 / 6 rounds up to 43 characters.
            assertEquals(43, pkce.generateCodeChallenge("v").length());
        } finally {
            MicroExecutorBaseConfiguration.getInstance().getKeyValueDBDataSource().setUri(uri);
        }
    }
}
