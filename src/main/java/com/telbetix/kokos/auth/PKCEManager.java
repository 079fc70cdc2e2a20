package com.telbetix.kokos.auth;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.db.RedisClientFactory;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.RedisClient;

/**
 * Manages PKCE (Proof Key for Code Exchange) state storage and retrieval.
 *
 * <p>This class provides methods to save, retrieve, and delete PKCE-related data
 * such as the code verifier for a given state.
 * It supports both Redis-based and in-memory storage.</p>
 *
 */
public class PKCEManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(PKCEManager.class);
    private static final String CODE_VERIFIER_CONTEXT = "code_verifier";

    private final KeyValueDatabaseDataSource ds;
    /**
     * Static, so every PKCEManager in the JVM shares this fallback store. It holds the same
     * Base64-encoded values that would go to Redis, so reads decode both the same way.
     */
    private static final Map<String, Map<String, String>> inMemorySession = Collections.synchronizedMap(new HashMap<>());

    public PKCEManager(){
        this.ds = MicroExecutorBaseConfiguration.getInstance().getKeyValueDBDataSource();
    }

    /**
     * Retrieves the PKCE state from storage.
     *
     * @param key the key associated with the state
     * @return a map containing the PKCE state, with Base64-decoded values
     */
    public Map<String, String> getCodeVerifierState(String key) {
        Map<String, String> data;
        key = getKey(key);
        try (RedisClient client = RedisClientFactory.create(ds)) {
            // Redis answers an unknown key with an empty hash, so a missing state gives an empty
            // map rather than an error.
            data = client.hgetAll(key);
        } catch (Exception e) {
            LOGGER.warn("Unable to read session data. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Using in-memory session. Error: {}", e.getMessage());
            // Copy so that decoding does not alter the stored values
            data = new HashMap<>(inMemorySession.getOrDefault(key, new HashMap<>()));
        }
        // Values are always stored Base64-encoded, and this reverses the encoding. A value not
        // written by saveCodeVerifierState may not be valid Base64, and decoding would then throw.
        data.replaceAll((k, v) -> new String(Base64.getDecoder().decode(v), StandardCharsets.UTF_8));
        return data;
    }

    /**
     * Saves the PKCE data to storage with a specified TTL.
     *
     * @param key   the key to associate with the data
     * @param data  the map containing PKCE data such as the code verifier
     * @param ttl   the time-to-live for the stored data, in seconds
     */
    public void saveCodeVerifierState(String key, Map<String, String> data, int ttl) {
        key = getKey(key);
        // Values are Base64-encoded before storing. A null value throws a NullPointerException
        // before anything is written.
        Map<String, String> encoded = data.entrySet().stream()
            .collect(Collectors.toMap(
                Map.Entry::getKey,
                    entry -> Base64.getEncoder().encodeToString(entry.getValue().getBytes(StandardCharsets.UTF_8))));
        try (RedisClient client = RedisClientFactory.create(ds)) {
            // The hash is written before expire, because expiring a key that doesn't exist yet has
            // no effect.
            client.hset(key, encoded);
            client.expire(key, ttl);
        } catch (Exception e) {
            LOGGER.warn("Unable to save data into session. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Using in-memory session. Error: {}", e.getMessage());
            // The ttl is not applied to this fallback entry.
            inMemorySession.put(key, encoded);
        }
    }

    /**
     * Deletes the PKCE state associated with a given key.
     * Note: This method does not remove in-memory session data.
     *
     * @param key the key to remove
     */
    public void clear(String key) {
        key = getKey(key);
        try (RedisClient client = RedisClientFactory.create(ds)) {
            // Unlike the read and save paths, a Redis failure here is not caught and reaches the
            // caller.
            client.del(key);
        }
    }

    private String getKey(String key){
        // Namespaces the state, for example "abc" becomes "code_verifier_abc".
        return CODE_VERIFIER_CONTEXT + "_" + key;
    }

    /**
     * Generates a random, URL-safe state string using UUID.
     *
     * @return a random UUID string
     */
    public String generateState(){
        // A random UUID has 36 characters: hex digits and hyphens.
        return UUID.randomUUID().toString();
    }

    /**
     * Generates a secure code verifier for PKCE.
     *
     * @return a URL-safe Base64-encoded 256-bit code verifier string
     */
    public String generateCodeVerifier(){
        // 32 random bytes become 43 unpadded base64url characters, the shortest verifier length
        // PKCE allows.
        byte[] code = new byte[32];
        new SecureRandom().nextBytes(code);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(code);
    }

    /**
     * Generates the code challenge from the given code verifier using SHA-256.
     *
     * @param verifier the code verifier
     * @return the URL-safe Base64-encoded SHA-256 hash of the verifier
     * @throws Exception if SHA-256 algorithm is not available
     */
    public String generateCodeChallenge(String verifier) throws Exception {
        // A SHA-256 digest is 32 bytes, so the challenge is also 43 characters, as the S256 method
        // expects.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hashed = digest.digest(verifier.getBytes());
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hashed);
    }

}
