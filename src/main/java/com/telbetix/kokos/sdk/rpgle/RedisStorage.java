/*
 * Keeps an RPG interpreter's memory slices in Redis, using one hash per session, activation group
 * and program. Each hash field is a variable name, and its value is the variable's value encoded
 * with ValueSerializer. `store` encodes and writes the fields, and `load` reads the hash back and
 * decodes each field. Every read or write opens its own connection using the symbol-table
 * settings, authenticates when credentials are set, and selects the configured database. The open,
 * close and transaction methods do nothing, so each `store` reaches Redis immediately and is never
 * rolled back.
 */
package com.telbetix.kokos.sdk.rpgle;

import com.telbetix.kokos.sdk.rpgle.configuration.KokosRpgleConfiguration;
import com.telbetix.kokos.sdk.rpgle.configuration.SymbolTableConfiguration;
import com.telbetix.rpgparser.interpreter.IMemorySliceStorage;
import com.telbetix.rpgparser.interpreter.MemorySliceId;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.rpgparser.interpreter.serialization.ValueSerializer;

import java.util.HashMap;
import java.util.Map;

import redis.clients.jedis.Jedis;

public class RedisStorage implements IMemorySliceStorage {
    /**
     * The session id is the first part of every key, so slices with the same group and program
     * stay separate across sessions.
     */
    private String sessionId;
    public RedisStorage(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void open() {
        
    }

    @Override
    public Map<String, Value> load(MemorySliceId msi) {
        Map<String, Value> map = new HashMap<>();
        Map<String, String> properties = readFromRedis(msi);
        // If no hash exists for the slice, Redis returns no fields, so `load` returns an empty
        // map.
        for(Map.Entry<String, String> entry : properties.entrySet()) {
            Value value = ValueSerializer.decode(entry.getValue().toString());
            map.put(entry.getKey().toString(), value);
        }
        return map;
    }

    @Override
    public void beginTrans() {
        
    }

    @Override
    public void store(MemorySliceId msi, Map<String, ? extends Value> map) {
        Map<String, String> properties = new HashMap<>();
        for(Map.Entry<String, ? extends Value> entry : map.entrySet()) {
            properties.put(entry.getKey(), ValueSerializer.encode(entry.getValue()));
        }
        // An empty map is not written, because Redis HSET needs at least one field-value pair.
        if (!properties.isEmpty()) {
            storeIntoRedis(msi, properties);
        }
    }

    @Override
    public void commitTrans() {
        
    }

    @Override
    public void rollbackTrans() {
        
    }

    @Override
    public void close() {
        
    }

    private void storeIntoRedis(MemorySliceId msi, Map<String, String> properties) {
        // For example, session "S1", group "AG" and program "PGM" give the key "S1_AG_PGM".
        // `readFromRedis` must build the key the same way or loads will miss stored data.
        String key = this.sessionId + "_" + msi.getActivationGroup() + "_" + msi.getProgramName();
        SymbolTableConfiguration config = KokosRpgleConfiguration.getInstance().getSymbolTableConfiguration();
        try (Jedis jedis = new Jedis(config.getHost(), config.getPort())) {
            jedis.connect();
            // When both user and password are set, authentication uses both. A password alone uses
            // password-only AUTH. With no password, no authentication happens.
            if (!config.getUser().isEmpty() && !config.getPassword().isEmpty()) {
                jedis.auth(config.getUser(), config.getPassword());
            } else if (config.getUser().isEmpty() && !config.getPassword().isEmpty()) {
                jedis.auth(config.getPassword());
            }
            jedis.select(config.getDb());
            // HSET overwrites or adds only the given fields. Fields already in the hash but absent
            // from `properties` remain in Redis.
            jedis.hset(key, properties);
        } catch (Exception e) {
            // Connection, authentication and command errors are rethrown unchecked, so a failed
            // store surfaces to the interpreter.
            throw new RuntimeException(e);
        }
    }
    
    private Map<String, String> readFromRedis(MemorySliceId msi) {
        String key = this.sessionId + "_" + msi.getActivationGroup() + "_" + msi.getProgramName();
        SymbolTableConfiguration config = KokosRpgleConfiguration.getInstance().getSymbolTableConfiguration();
        try (Jedis jedis = new Jedis(config.getHost(), config.getPort())) {
            jedis.connect();
            if (!config.getUser().isEmpty() && !config.getPassword().isEmpty()) {
                jedis.auth(config.getUser(), config.getPassword());
            } else if (config.getUser().isEmpty() && !config.getPassword().isEmpty()) {
                jedis.auth(config.getPassword());
            }
            jedis.select(config.getDb());
            // The map is returned before try-with-resources closes the connection.
            return jedis.hgetAll(key);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
