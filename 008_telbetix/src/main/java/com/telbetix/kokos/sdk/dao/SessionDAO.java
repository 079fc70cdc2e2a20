/*
 * Stores per-session hash data and named locks in Redis, and falls back to JVM-wide in-memory maps
 * whenever a call fails. Every key is built by getKey from the user's session id, app and a
 * context, so save and read meet on the same hash. clear and refresh reach all keys of the session
 * through a SCAN on the session-id prefix. Each public method opens its own RedisClient, connects,
 * and closes it through try-with-resources. Any exception, including a failed connect, is logged,
 * and every method except refresh then answers from the static fallback maps, which all instances
 * share.
 */
package com.telbetix.kokos.sdk.dao;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.db.RedisClient;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.params.SetParams;
import redis.clients.jedis.resps.ScanResult;

public class SessionDAO {
    private static final Logger LOGGER = LoggerFactory.getLogger(SessionDAO.class.getName());

    private static final String VARIABLE_CONTEXT = "variables";
    private static final String LOCK_CONTEXT_PREFIX = "lock";
    /**
     * Keyed by the full session key. It holds the caller's own map objects, so a fallback read
     * returns the very map that save put there.
     */
    private static final Map<String, Map<String, String>> inMemorySession = new ConcurrentHashMap<>();
    /**
     * Fallback locks, keyed by the full lock key. Each check-then-change on it runs inside
     * synchronized (inMemoryLocks), except the expired-entry removal in isLockOwnedBy.
     */
    private static final Map<String, InMemoryLock> inMemoryLocks = new ConcurrentHashMap<>();

    private final KeyValueDatabaseDataSource ds;
    private final KokosUser session;

    public SessionDAO(KokosUser session) {
        // The data source is fetched once from the singleton configuration at construction and
        // kept in a final field for the life of this instance.
        this.ds = MicroExecutorBaseConfiguration.getInstance().getKeyValueDBDataSource();
        this.session = session;
    }

    /**
     * Writes data as hash fields under sessionId_app_context, then sets the TTL on the whole hash,
     * so each save also resets the expiry of fields written earlier. In Redis, fields not present
     * in data are kept, while the fallback replaces the whole map.
     */
    public void save(String context, Map<String, String> data, int ttlInSeconds) {
        String key = this.getKey(context);
        try (RedisClient client = new RedisClient(ds)) {
            client.connect();
            client.hset(key, data);
            client.expire(key, ttlInSeconds);
        } catch (Exception e) {
            LOGGER.warn("Unable to save data into session. The datasource key value of Data has not yet been configured." +
                    " Configure it to avoid unexpected behavior. Using in-memory session. Error: {}", e.getMessage());
            // The fallback map is a static, concurrent map that ignores ttlInSeconds, so
            // entries stay until clear runs.
            inMemorySession.put(key, data);
        }
    }

    public void saveVariables(Map<String, String> variables, int ttlInSeconds) {
        save(VARIABLE_CONTEXT, variables, ttlInSeconds);
    }

    /**
     * Returns all fields of the hash. In fallback it returns the stored map, or a new empty map
     * when the key was never saved.
     */
    public Map<String, String> read(String context) {
        String key = this.getKey(context);
        try (RedisClient client = new RedisClient(ds)) {
            client.connect();
            return client.hgetAll(key);
        } catch (Exception e) {
            LOGGER.warn("Unable to read session data. The datasource key value of Data has not yet been configured." +
                    " Configure it to avoid unexpected behavior. Using in-memory session. Error: {}", e.getMessage());
            return inMemorySession.getOrDefault(key, new HashMap<>());
        }
    }

    public Map<String, String> readVariables() {
        Map<String, String> result = read(VARIABLE_CONTEXT);
        // Turns a null from read into an empty map, so callers can iterate without a check.
        if (result == null) {
            return new HashMap<>();
        }
        return result;
    }

    public void clear() {
        try (RedisClient client = new RedisClient(ds)) {
            client.connect();
            // SCAN starts at cursor "0", and the loop ends when the server hands back "0" again.
            // The pattern sessionId_* matches keys of every app in this session, lock keys
            // included, and count(100) is only a batch-size hint.
            String cursor = "0";
            ScanParams scanParams = new ScanParams().match(session.getSessionId() + "_*").count(100);

            do {
                ScanResult<String> scanResult = client.scan(cursor, scanParams);
                List<String> keys = scanResult.getResult();
                cursor = scanResult.getCursor();

                if (!keys.isEmpty()) {
                    // Each non-empty batch is deleted right away. An empty batch can still come
                    // with a non-zero cursor, so the loop checks the cursor, not the batch size.
                    client.del(keys.toArray(new String[0]));
                }
            } while (!cursor.equals("0"));

        } catch (Exception e) {
            LOGGER.warn("Unable to clear session data. The datasource key value of Data has not yet been configured." +
                    " Configure it to avoid unexpected behavior. Using in-memory session. Error: {}", e.getMessage());
            // Removes fallback data for every app of this session. Entries in inMemoryLocks are
            // left as they are.
            inMemorySession.keySet().removeIf(key -> key.startsWith(session.getSessionId() + "_"));
        }
    }

    /**
     * Sets ttlInSeconds on every key of the session found by SCAN, except this app's lock keys,
     * which keep the millisecond expiry given when they were acquired. Example: with session s1
     * and app a, s1_a_variables gets the new TTL and s1_a_lock_job is skipped. The catch only logs
     * and changes nothing in the fallback maps.
     */
    public void refresh(int ttlInSeconds) {
        try (RedisClient client = new RedisClient(ds)) {
            client.connect();
            String cursor = "0";
            ScanParams scanParams = new ScanParams().match(session.getSessionId() + "_*").count(100);
            // getKey("lock_") yields sessionId_app_lock_, the same prefix that getLockKey puts in
            // front of every lock context.
            String lockKeyPrefix = this.getKey(LOCK_CONTEXT_PREFIX + "_");

            do {
                ScanResult<String> scanResult = client.scan(cursor, scanParams);
                List<String> keys = scanResult.getResult();
                cursor = scanResult.getCursor();

                for (String key : keys) {
                    if (key.startsWith(lockKeyPrefix)) {
                        continue;
                    }
                    client.expire(key, ttlInSeconds);
                }
            } while (!cursor.equals("0"));

        } catch (Exception e) {
            LOGGER.warn("Unable to refresh session data. The datasource key value of Data has not yet been configured." +
                    " Configure it to avoid unexpected behavior. Using in-memory session. Error: {}", e.getMessage());
        }
    }

    /**
     * The lock is held by storing ownerId as the value of sessionId_app_lock_context, so release
     * and ownership checks can compare it. SET with NX and PX creates the key with a millisecond
     * expiry in one step. Redis replies OK only when the key was set and null otherwise, and
     * equalsIgnoreCase turns null into false.
     */
    public boolean tryAcquireLock(String context, String ownerId, long ttlInMillis) {
        if (ownerId == null || ownerId.isBlank()) {
            throw new IllegalArgumentException("ownerId is mandatory");
        }

        if (ttlInMillis <= 0) {
            throw new IllegalArgumentException("ttlInMillis must be > 0");
        }

        String key = this.getLockKey(context);
        try (RedisClient client = new RedisClient(ds)) {
            client.connect();
            String result = client.set(key, ownerId, SetParams.setParams().nx().px(ttlInMillis));
            return "OK".equalsIgnoreCase(result);
        } catch (Exception e) {
            LOGGER.warn("Unable to acquire lock into session. The datasource key value of Data has not yet been configured." +
                    " Configure it to avoid unexpected behavior. Using in-memory lock. Error: {}", e.getMessage());
            // expiresAt is taken before the synchronized block, so time spent waiting for the
            // monitor shortens the fallback lock by that much.
            long expiresAt = System.currentTimeMillis() + ttlInMillis;
            synchronized (inMemoryLocks) {
                InMemoryLock currentLock = inMemoryLocks.get(key);
                // An expired entry counts as free and is overwritten. Because the check and the
                // put both run under the monitor on inMemoryLocks, only one fallback caller can
                // win a free lock.
                if (currentLock == null || currentLock.expiresAt() <= System.currentTimeMillis()) {
                    inMemoryLocks.put(key, new InMemoryLock(ownerId, expiresAt));
                    return true;
                }
                return false;
            }
        }
    }

    public boolean releaseLock(String context, String ownerId) {
        if (ownerId == null || ownerId.isBlank()) {
            throw new IllegalArgumentException("ownerId is mandatory");
        }

        String key = this.getLockKey(context);
        try (RedisClient client = new RedisClient(ds)) {
            client.connect();

            // The Lua script compares the stored owner and deletes in one atomic server step. A
            // lock that another owner set between a separate GET and DEL therefore cannot be
            // removed.
            String script =
                    "if redis.call('get', KEYS[1]) == ARGV[1] then " +
                            "return redis.call('del', KEYS[1]) " +
                            "else return 0 end";

            Object result = client.eval(script, List.of(key), List.of(ownerId));
            // The script returns the DEL count, 1, on a match and 0 otherwise. Jedis hands integer
            // replies back as Long, so any other reply type counts as not released.
            return result instanceof Long deletedCount && deletedCount > 0;
        } catch (Exception e) {
            LOGGER.warn("Unable to release lock from session. The datasource key value of Data has not yet been configured." +
                    " Configure it to avoid unexpected behavior. Using in-memory lock. Error: {}", e.getMessage());
            synchronized (inMemoryLocks) {
                InMemoryLock currentLock = inMemoryLocks.get(key);
                if (currentLock == null) {
                    return false;
                }
                // An expired entry is dropped and reported as not released even when ownerId
                // matches, just as the Redis key would already be gone after its PX expiry.
                if (currentLock.expiresAt() <= System.currentTimeMillis()) {
                    inMemoryLocks.remove(key);
                    return false;
                }
                if (currentLock.ownerId().equals(ownerId)) {
                    inMemoryLocks.remove(key);
                    return true;
                }
                return false;
            }
        }
    }

    public boolean isLockOwnedBy(String context, String ownerId) {
        if (ownerId == null || ownerId.isBlank()) {
            throw new IllegalArgumentException("ownerId is mandatory");
        }

        String key = this.getLockKey(context);
        try (RedisClient client = new RedisClient(ds)) {
            client.connect();
            // A missing or expired key reads as null, and ownerId.equals(null) gives false.
            return ownerId.equals(client.get(key));
        } catch (Exception e) {
            LOGGER.warn("Unable to read lock from session. The datasource key value of Data has not yet been configured." +
                    " Configure it to avoid unexpected behavior. Using in-memory lock. Error: {}", e.getMessage());
            // This read is not synchronized. It relies on ConcurrentHashMap for visibility and
            // removes only the expired entry it read, leaving any newer lock in place.
            InMemoryLock currentLock = inMemoryLocks.get(key);
            if (currentLock != null && currentLock.expiresAt() > System.currentTimeMillis()) {
                return currentLock.ownerId().equals(ownerId);
            }
            inMemoryLocks.remove(key, currentLock);
            return false;
        }
    }

    private String getLockKey(String context) {
        return this.getKey(LOCK_CONTEXT_PREFIX + "_" + context);
    }

    private String getKey(String context) {
        // Example: session id s1, app a and context variables give s1_a_variables. The session id
        // comes first, so the sessionId_* SCAN pattern in clear and refresh matches every key
        // built here.
        return session.getSessionId() + "_" + session.getApp() + "_" + context;
    }

    /**
     * Fallback lock entry: the owner id and an absolute expiry in epoch milliseconds, compared
     * against System.currentTimeMillis.
     */
    private record InMemoryLock(String ownerId, long expiresAt) {}


}
