/*
 * Stores data for one user session in Redis hashes and keeps simple Redis locks, with every key
 * built as sessionId_app_context. Each call opens a client from RedisClientFactory and closes it
 * with try-with-resources. When a call throws, the method logs and falls back to static in-memory
 * maps shared by every instance in the process. clear and refresh scan every key starting with
 * sessionId_, across all apps of the session. Locks use SET NX PX to acquire, a Lua
 * compare-and-delete to release and GET to check ownership.
 */
package com.telbetix.kokos.sdk.dao;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.db.RedisClientFactory;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.RedisClient;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.params.SetParams;
import redis.clients.jedis.resps.ScanResult;

public class SessionDAO {

  private static final Logger LOGGER = LoggerFactory.getLogger(SessionDAO.class.getName());

  private static final String VARIABLE_CONTEXT = "variables";
  private static final String LOCK_CONTEXT_PREFIX = "lock";
  /**
   * A concurrent map, so the in-memory session fallback can be used from many threads.
   */
  private static final Map<String, Map<String, String>> inMemorySession = new ConcurrentHashMap<>();
  /**
   * Fallback locks keyed like the Redis lock keys. Every check-and-change on this map runs inside
   * synchronized (inMemoryLocks), except the read in isLockOwnedBy.
   */
  private static final Map<String, InMemoryLock> inMemoryLocks = new ConcurrentHashMap<>();

  private final KeyValueDatabaseDataSource ds =
      MicroExecutorBaseConfiguration.getInstance().getKeyValueDBDataSource();

  private final KokosUser session;

  public SessionDAO(KokosUser session) {
    this.session = session;
  }

  /**
   * In Redis, hset merges the given fields into any existing hash, and expire then resets the TTL
   * of the whole key. The fallback replaces the stored map for the key and keeps no TTL, so those
   * entries stay until clear removes them.
   */
  public void save(String context, Map<String, String> data, int ttlInSeconds) {
    String key = getKey(context);
    try (RedisClient client = RedisClientFactory.create(ds)) {
      client.hset(key, data);
      client.expire(key, ttlInSeconds);
    } catch (Exception e) {
      LOGGER.warn(
          "Unable to save data into session. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Using in-memory session. Error: {}",
          e.getMessage());
      inMemorySession.put(key, data);
    }
  }


  public void saveVariables(Map<String, String> variables, int ttlInSeconds) {
    save(VARIABLE_CONTEXT, variables, ttlInSeconds);
  }

  public Map<String, String> read(String context) {
    String key = getKey(context);
    try (RedisClient client = RedisClientFactory.create(ds)) {
      return client.hgetAll(key);
    } catch (Exception e) {
      LOGGER.warn(
          "Unable to read session data. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Using in-memory session. Error: {}",
          e.getMessage());
      // A missing key yields a new empty map, which is not stored.
      return inMemorySession.getOrDefault(key, new HashMap<>());
    }
  }

  public Map<String, String> readVariables() {
    Map<String, String> result = read(VARIABLE_CONTEXT);
    if (result == null) {
      return new HashMap<>();
    }
    return result;
  }

  /**
   * SCAN iterates until the cursor returns to "0", and a batch may be empty while more remain. The
   * match sessionId_* hits only this session's keys.
   */
  public void clear() {
    try (RedisClient client = RedisClientFactory.create(ds)) {
      String cursor = "0";
      ScanParams scanParams = new ScanParams().match(session.getSessionId() + "_*").count(100);
      do {
        ScanResult<String> scanResult = client.scan(cursor, scanParams);
        List<String> keys = scanResult.getResult();
        cursor = scanResult.getCursor();

        if (!keys.isEmpty()) {
          // Each non-empty batch is deleted as soon as it is scanned, before the cursor moves on.
          client.del(keys.toArray(new String[0]));
        }
      } while (!cursor.equals("0"));
    } catch (Exception e) {
      LOGGER.warn(
          "Unable to clear session data. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Using in-memory session. Error: {}",
          e.getMessage());
      // Matches the Redis pattern: every entry of this session is removed, whatever its app.
      inMemorySession.keySet().removeIf(key -> key.startsWith(session.getSessionId() + "_"));
    }
  }

  /**
   * Extends the TTL of every key of the session except this app's lock keys, which keep the expiry
   * set when they were acquired. The fallback changes nothing, since in-memory entries have no
   * TTL.
   */
  public void refresh(int ttlInSeconds) {
    try (RedisClient client = RedisClientFactory.create(ds)) {
      String cursor = "0";
      ScanParams scanParams = new ScanParams().match(session.getSessionId() + "_*").count(100);
      // For sessionId s1 and app web this is s1_web_lock_. Lock keys of other apps in the same
      // session therefore do get the new TTL.
      String lockKeyPrefix = getKey(LOCK_CONTEXT_PREFIX + "_");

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
      LOGGER.warn(
          "Unable to refresh session data. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Using in-memory session. Error: {}",
          e.getMessage());
    }
  }

  public boolean tryAcquireLock(String context, String ownerId, long ttlInMillis) {
    if (ownerId == null || ownerId.isBlank()) {
      throw new IllegalArgumentException("ownerId is mandatory");
    }
    if (ttlInMillis <= 0) {
      throw new IllegalArgumentException("ttlInMillis must be > 0");
    }
    String key = getLockKey(context);
    try (RedisClient client = RedisClientFactory.create(ds)) {
      // NX sets the key only if it is absent, and PX gives the expiry in milliseconds. Redis
      // answers OK on success and null when the lock is held, which makes the comparison false.
      String result = client.set(key, ownerId, SetParams.setParams().nx().px(ttlInMillis));
      return "OK".equalsIgnoreCase(result);
    } catch (Exception e) {
      LOGGER.warn(
          "Unable to acquire lock into session. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Using in-memory lock. Error: {}",
          e.getMessage());
      // Computed before entering the lock, so time spent waiting for it shortens the in-memory
      // lease.
      long expiresAt = System.currentTimeMillis() + ttlInMillis;
      synchronized (inMemoryLocks) {
        InMemoryLock currentLock = inMemoryLocks.get(key);
        // An expired lock is taken over: a lock with expiresAt 1000 checked at 1500 is replaced by
        // the new owner.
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
    String key = getLockKey(context);
    try (RedisClient client = RedisClientFactory.create(ds)) {
      // Comparing and deleting in one script keeps the two steps atomic. A lock that expired and
      // was taken by another owner in between is therefore not removed.
      String script = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
      Object result = client.eval(script, List.of(key), List.of(ownerId));
      // The script returns 1 when it deleted the key and 0 otherwise.
      return result instanceof Long deletedCount && deletedCount > 0;
    } catch (Exception e) {
      LOGGER.warn(
          "Unable to release lock from session. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Using in-memory lock. Error: {}",
          e.getMessage());
      synchronized (inMemoryLocks) {
        InMemoryLock currentLock = inMemoryLocks.get(key);
        if (currentLock == null) {
          return false;
        }
        // An expired lock is dropped and reported as not released, even for its own owner.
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
    String key = getLockKey(context);
    try (RedisClient client = RedisClientFactory.create(ds)) {
      // A missing key gives null, which never equals ownerId.
      return ownerId.equals(client.get(key));
    } catch (Exception e) {
      LOGGER.warn(
          "Unable to read lock from session. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Using in-memory lock. Error: {}",
          e.getMessage());
      // Read outside the synchronized block that the other lock methods use; only the expired
      // entry read here is removed, leaving any newer lock in place.
      InMemoryLock currentLock = inMemoryLocks.get(key);
      if (currentLock != null && currentLock.expiresAt() > System.currentTimeMillis()) {
        return currentLock.ownerId().equals(ownerId);
      }
      inMemoryLocks.remove(key, currentLock);
      return false;
    }
  }

  private String getLockKey(String context) {
    return getKey(LOCK_CONTEXT_PREFIX + "_" + context);
  }

  private String getKey(String context) {
    // For sessionId s1, app web and context variables this yields s1_web_variables. Lock keys add
    // lock_, as in s1_web_lock_ctx.
    return session.getSessionId() + "_" + session.getApp() + "_" + context;
  }

  /**
   * expiresAt is an epoch time in milliseconds, compared against System.currentTimeMillis.
   */
  private record InMemoryLock(String ownerId, long expiresAt) {
  }
}
