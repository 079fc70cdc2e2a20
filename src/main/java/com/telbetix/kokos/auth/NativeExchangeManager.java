package com.telbetix.kokos.auth;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.db.RedisClientFactory;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.RedisClient;

/**
 * Manages exchange code storage and retrieval for native authentication flows.
 *
 * <p>This class provides methods to generate, save, and consume exchange codes
 * used in the native exchange authentication flow. It stores data in Redis
 * when available, with an in-memory fallback.</p>
 *
 * <h2>Storage Strategy:</h2>
 * <ul>
 *   <li><strong>Primary</strong>: Redis with TTL support</li>
 *   <li><strong>Fallback</strong>: In-memory HashMap</li>
 * </ul>
 *
 * @see KeyValueDatabaseDataSource
 */
public class NativeExchangeManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(NativeExchangeManager.class);
    private static final String NATIVE_EXCHANGE_CONTEXT = "native_exchange";

    private final KeyValueDatabaseDataSource ds;
    /**
     * Static, so fallback entries are shared by all instances. No expiry is set here; an entry
     * leaves only when it is consumed.
     */
    private static final Map<String, Map<String, String>> inMemoryExchanges = Collections.synchronizedMap(new HashMap<>());

    /**
     * Constructs a NativeExchangeManager with configured database connection.
     */
    public NativeExchangeManager() {
        this.ds = MicroExecutorBaseConfiguration.getInstance().getKeyValueDBDataSource();
    }

    /**
     * Generates a cryptographically secure exchange code.
     *
     * <p>The generated code consists of 32 random bytes encoded in Base64 URL format
     * plus a UUID suffix.</p>
     *
     * @return a URL-safe exchange code
     */
    public String generateCode() {
        // 32 bytes give 43 unpadded URL-safe Base64 characters. With "-" and a 36-character UUID
        // the code is 80 characters.
        byte[] code = new byte[32];
        new SecureRandom().nextBytes(code);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(code) + "-" + UUID.randomUUID();
    }

    /**
     * Saves exchange data with specified TTL.
     *
     * <p>Attempts to save to Redis first. If Redis is unavailable,
     * falls back to in-memory storage with a warning logged.</p>
     *
     * @param code  the exchange code used as key
     * @param data  the session data to store
     * @param ttl   time-to-live in seconds
     */
    public void saveExchange(String code, Map<String, String> data, int ttl) {
        String key = getKey(code);

        // Encode values to Base64 for Redis storage
        Map<String, String> encoded = new HashMap<>();
        // Values are stored as Base64 of their UTF-8 bytes and decoded on consume. A null value
        // throws here.
        data.forEach((k, v) ->
            encoded.put(k, Base64.getEncoder().encodeToString(v.getBytes(StandardCharsets.UTF_8)))
        );

        try (RedisClient client = RedisClientFactory.create(ds)) {
            client.hset(key, encoded);
            // The TTL covers the whole hash and is set only after the write.
            client.expire(key, ttl);
        } catch (Exception e) {
            LOGGER.warn("Unable to save native exchange data. Using in-memory fallback. Error: {}", e.getMessage());
            // Store encoded values in memory for consistency
            inMemoryExchanges.put(key, encoded);
        }
    }

    /**
     * Retrieves and removes exchange data (consume operation).
     *
     * <p>This is a one-time use operation. Once consumed, the exchange code
     * cannot be used again. Attempts to read from Redis first, then in-memory fallback.</p>
     *
     * @param code the exchange code to consume
     * @return map containing the exchange data, or empty map if not found
     */
    public Map<String, String> consumeExchange(String code) {
        String key = getKey(code);
        Map<String, String> data;

        try (RedisClient client = RedisClientFactory.create(ds)) {
            // Read and delete are two separate commands. A missing key reads as an empty map, so
            // the caller gets an empty result.
            data = client.hgetAll(key);
            client.del(key); // One-time use: remove after reading
        } catch (Exception e) {
            // If the read fails, only the memory store is searched. A code saved to Redis then
            // reads as empty.
            LOGGER.warn("Unable to read native exchange data. Using in-memory fallback. Error: {}", e.getMessage());
            // Retrieve encoded values from memory and remove
            data = inMemoryExchanges.remove(key);
        }

        if (data == null) {
            return new HashMap<>();
        }

        // Decode values from Base64
        data.replaceAll((k, v) ->
            new String(Base64.getDecoder().decode(v), StandardCharsets.UTF_8)
        );

        return data;
    }

    /**
     * Generates the storage key for an exchange code.
     *
     * @param code the exchange code
     * @return the full storage key with context prefix
     */
    private String getKey(String code) {
        // For example, code "abc" is stored under "native_exchange_abc".
        return NATIVE_EXCHANGE_CONTEXT + "_" + code;
    }
}
