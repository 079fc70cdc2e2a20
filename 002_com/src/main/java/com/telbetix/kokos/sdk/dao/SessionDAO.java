package com.telbetix.kokos.sdk.dao;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.db.RedisClient;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.resps.ScanResult;

/**
 * The SessionDAO class is responsible for handling session data operations using Redis as the
 * underlying data store. It provides methods for saving session data, reading session data, and
 * clearing session data from Redis based on a session identifier.
 */
public class SessionDAO {

  private static final Logger LOGGER = LoggerFactory.getLogger(SessionDAO.class.getName());

  private static final String VARIABLE_CONTEXT = "variables";

  /**
   * Data source captured once at construction; each operation opens and closes its own
   * RedisClient.
   */
  private final KeyValueDatabaseDataSource ds;
  private final String sessionId;

  public SessionDAO(String sessionId) {
    ds = MicroExecutorBaseConfiguration.getInstance().getDataKeyValueDBDataSource();
    this.sessionId = sessionId;
  }

  /**
   * Saves session data to Redis.
   *
   * @param context the context under which the session data should be stored
   * @param data the session data to be saved
   * @param ttlInSeconds the time-to-live in seconds for the session data
   */
  public void save(String context, Map<String, String> data, int ttlInSeconds) {
    try (RedisClient client = new RedisClient(this.ds)) {
      client.connect();
      // Keys have the form sessionId_context, e.g. "abc_variables".
      String key = getKey(context);
      client.hset(key, data);
      // TTL is reset on every save, so an active session keeps extending its expiry.
      client.expire(key, ttlInSeconds);
    } catch (Exception e) {
      LOGGER.warn(
          "Unable to save data into session. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Error: {}",
          e.getMessage());
    }
  }

  /**
   * Saves session variable data to Redis.
   *
   * @param variables the session variable data to be saved
   * @param ttlInSeconds the time-to-live in seconds for the session variable data
   */
  public void saveVariables(Map<String, String> variables, int ttlInSeconds) {
    save(VARIABLE_CONTEXT, variables, ttlInSeconds);
  }

  /**
   * Reads session data from Redis.
   *
   * @param context the context under which the session data is stored
   * @return the session data read from Redis, or an empty map if it cannot be read
   */
  public Map<String, String> read(String context) {
    try (RedisClient client = new RedisClient(this.ds)) {
      client.connect();
      return client.hgetAll(getKey(context));
    } catch (Exception e) {
      LOGGER.warn(
          "Unable to read session data. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Error: {}",
          e.getMessage());
      // Callers always get a map, never an exception.
      return new HashMap<>();
    }
  }

  /**
   * Reads session variable data from Redis.
   *
   * @return the session variable data read from Redis, or an empty map if it cannot be read
   */
  public Map<String, String> readVariables() {
    return read(VARIABLE_CONTEXT);
  }

  /** Clears session data from Redis based on the session identifier. */
  public void clear() {
    try (RedisClient client = new RedisClient(this.ds)) {
      client.connect();
      String cursor = "0";
      // Matches every key of the form sessionId_context belonging to this session.
      ScanParams scanParams = new ScanParams().match(sessionId + "_*").count(100);

      // SCAN is incremental; a cursor of "0" marks the end of the pass, so the loop runs at least
      // once.
      do {
        ScanResult<String> scanResult = client.scan(cursor, scanParams);
        List<String> keys = scanResult.getResult();
        cursor = scanResult.getCursor();

        if (!keys.isEmpty()) {
          client.del(keys.toArray(new String[0]));
        }
      } while (!cursor.equals("0"));
    } catch (Exception e) {
      LOGGER.warn(
          "Unable to clear session data. The datasource key value of Data has not yet been configured. Configure it to avoid unexpected behavior. Error: {}",
          e.getMessage());
    }
  }

  /**
   * Constructs a Redis key from the session identifier and context.
   *
   * @param context the context under which the session data is stored
   * @return the constructed Redis key
   */
  private String getKey(String context) {
    return sessionId + "_" + context;
  }
}
