/*
 * Stores one connector session per user and app as a hash in the key-value database, under a key
 * built from the micro executor id, the user's session id and the app name. get, getAll, clearAll
 * and save each fall back to a static in-memory map when the client throws. getOrCreate chains
 * get, the supplier and save under a per-key monitor so concurrent callers for the same key create
 * at most one session in this JVM. Stored hashes expire at the user's expiry time, and refreshAll
 * resets that expiry for every key of the user; it has no in-memory branch, so a client exception
 * reaches its caller.
 */
package com.telbetix.kokos.as400proxy.connector;

import com.telbetix.kokos.as400proxy.configuration.ConfigurationManager;
import com.telbetix.kokos.as400proxy.model.ConnectorSession;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.db.RedisClient;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.resps.ScanResult;

public class SessionManager {
  private static final Logger LOGGER = LoggerFactory.getLogger(SessionManager.class);
  /**
   * One monitor object per session key, shared by all instances; entries are never removed, so a
   * key keeps its object once it has been locked.
   */
  private static final ConcurrentMap<String, Object> LOCKS = new ConcurrentHashMap<>();
  private final KokosUser user;
  private final KeyValueDatabaseDataSource ds;

  /**
   * Fallback store used whenever the key-value client throws. It is a static concurrent map shared
   * by all instances with no expiry, so its entries live until cleared.
   */
  private static final Map<String, Map<String, String>> inMemorySession = new ConcurrentHashMap<>();

  public SessionManager(final KokosUser user) {
    this.user = user;
    // The data source is taken from the base configuration singleton once, when the manager is
    // built.
    ds = MicroExecutorBaseConfiguration.getInstance().getKeyValueDBDataSource();
  }

  /**
   * A hash that is missing, null or has no fields is reported as an empty Optional, so an empty
   * session counts as no session.
   */
  public Optional<ConnectorSession> get(final String app) {
    final String key = getKey(app);

    Map<String, String> data;
    try (RedisClient client = new RedisClient(ds)) {
      client.connect();
      data = client.hgetAll(key);

    } catch (final Exception e) {
      LOGGER.warn(
          "Unable to read session data. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Using in-memory session. Error: {}",
          e.getMessage());
      // getOrDefault with a fresh empty map makes an unknown key end as Optional.empty rather than
      // null.
      data = inMemorySession.getOrDefault(key, new HashMap<>());
    }

    return data == null || data.isEmpty() ? Optional.empty() : Optional.of(new ConnectorSession(data));
  }

  public List<ConnectorSession> getAll() {
    final List<ConnectorSession> sessions = new ArrayList<>();

    try (RedisClient client = new RedisClient(ds)) {
      client.connect();

      String cursor = "0";
      // The pattern is the key prefix plus a wildcard: for executor id "m1" and session "s9" it is
      // "m1_s9_*", matching every app of this user; count(100) is only a per-iteration hint to
      // SCAN.
      final ScanParams scanParams = new ScanParams().match(getKey("") + "*").count(100);

      // SCAN starts with cursor "0" and the server returns "0" when the walk is complete, so the
      // do-while makes at least one call and stops only then.
      do {
        final ScanResult<String> scanResult = client.scan(cursor, scanParams);
        final List<String> keys = scanResult.getResult();
        cursor = scanResult.getCursor();

        if (!keys.isEmpty()) {
          for (final String key : keys) {
            final Map<String, String> data = client.hgetAll(key);
            sessions.add(new ConnectorSession(data));
          }
        }
      } while (!cursor.equals("0"));

    } catch (final Exception e) {
      LOGGER.warn(
          "Unable to clear session data. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Using in-memory session. Error: {}",
          e.getMessage());

      // The static map holds entries for every user and executor, so only keys with this user's
      // prefix are taken.
      for (final Map.Entry<String, Map<String, String>> entry : inMemorySession.entrySet()) {
        if (entry.getKey().startsWith(getKey(""))) {
          sessions.add(new ConnectorSession(entry.getValue()));
        }
      }
    }

    return sessions;
  }

  public void clearAll() {
    try (RedisClient client = new RedisClient(ds)) {
      client.connect();

      String cursor = "0";
      final ScanParams scanParams = new ScanParams().match(getKey("") + "*").count(100);

      do {
        final ScanResult<String> scanResult = client.scan(cursor, scanParams);
        final List<String> keys = scanResult.getResult();
        cursor = scanResult.getCursor();

        if (!keys.isEmpty()) {
          for (final String key : keys) {
            client.del(key);
          }
        }
      } while (!cursor.equals("0"));
    } catch (final Exception e) {
      LOGGER.warn(
          "Unable to clear all sessions data. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Using in-memory session. Error: {}",
          e.getMessage());

      // Removing through the keySet view deletes the matching entries from the map itself.
      inMemorySession.keySet().removeIf(key -> key.startsWith(getKey("")));
    }
  }

  public void save(final String app, final ConnectorSession session) {
    // Milliseconds left until the user expires, truncated to whole seconds: 90,500 ms ahead gives
    // 90.
    final long secondsUntilExpiry = (user.getExpiresAt() - Instant.now().toEpochMilli()) / 1000;

    final String key = getKey(app);
    try (RedisClient client = new RedisClient(ds)) {
      client.connect();
      client.hset(key, session.toMap());
      // The expiry is set after the write as a separate command; the in-memory fallback keeps no
      // expiry at all.
      client.expire(key, secondsUntilExpiry);
    } catch (final Exception e) {
      LOGGER.warn(
          "Unable to save data into session. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Using in-memory session. Error: {}",
          e.getMessage());

      inMemorySession.put(key, session.toMap());
    }
  }

  public ConnectorSession getOrCreate(
      final String app, final ConnectorSessionSupplier supplier) throws Exception {
    // computeIfAbsent on a ConcurrentHashMap is atomic, so every thread asking for the same key
    // receives the same monitor object.
    final Object lock = LOCKS.computeIfAbsent(getKey(app), k -> new Object());

    synchronized (lock) {
      final Optional<ConnectorSession> session = get(app);
      if (session.isPresent()) {
        return session.get();
      }
      // If the supplier throws, the exception leaves the method before save, so nothing is stored.
      final ConnectorSession newSession = supplier.get();
      save(app, newSession);
      return newSession;
    }
  }

  public void refreshAll() {
    final long secondsUntilExpiry = (user.getExpiresAt() - Instant.now().toEpochMilli()) / 1000;

    try (RedisClient client = new RedisClient(ds)) {
      client.connect();
      String cursor = "0";
      final ScanParams scanParams = new ScanParams().match(getKey("") + "*").count(100);
      do {
        final ScanResult<String> scanResult = client.scan(cursor, scanParams);
        final List<String> keys = scanResult.getResult();
        cursor = scanResult.getCursor();

        if (!keys.isEmpty()) {
          for (final String key : keys) {
            client.expire(key, secondsUntilExpiry);
          }
        }
      } while (!cursor.equals("0"));
    }
  }

  private String getKey(final String app) {
    // Key layout is executorId_sessionId_app; with an empty app it becomes the prefix used by the
    // scanning methods.
    return ConfigurationManager.getInstance().getMicroExecutorId() + "_" + user.getSessionId() + "_" + app;
  }

  @FunctionalInterface
  public interface ConnectorSessionSupplier {
    /**
     * Unlike java.util.function.Supplier, this may throw checked exceptions, which getOrCreate
     * passes on.
     */
    ConnectorSession get() throws Exception;
  }
}
