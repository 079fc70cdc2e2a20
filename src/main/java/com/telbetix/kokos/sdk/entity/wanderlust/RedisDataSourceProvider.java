/*
 * The constructor writes every slice of the iterator to Redis, and each get fetches and decodes
 * one. close removes what was written, then closes the client and, last, the repository. The
 * connection reuses the configured key-value store's host, port and credentials but selects the
 * entity cache database instead. Keys are scoped by the user's session, app and data source id,
 * and both get and close depend on that scope.
 */
package com.telbetix.kokos.sdk.entity.wanderlust;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.db.RedisClientFactory;
import com.telbetix.kokos.sdk.entity.model.DataTypeDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.config.KokosTelbetixEntityConfiguration;
import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceOavDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.util.Iterator;
import java.util.Map;

import org.bson.types.ObjectId;
import redis.clients.jedis.RedisClient;

/**
 * Keeps the slices as JSON in the entity cache database of the ME's key-value store, keyed by
 * session, app, data source and key value ("s1_app:ds:A01"); close() deletes them.
 */
public class RedisDataSourceProvider extends DataSourceProvider {

    private static final String REDIS_KEY_PATTERN = "%s_%s:%s:%s";

    private final RedisClient client;

    public RedisDataSourceProvider(ExecutionContext context, WanderlustEntitySliceDefinition definition,
            Iterator<EntitySlice> iterator, String oavKey, WanderlustSliceRepository dao) throws Exception {
        super(context, definition, iterator, oavKey, dao);
        KeyValueDatabaseDataSource configured = MicroExecutorBaseConfiguration.getInstance().getKeyValueDBDataSource();
        KeyValueDatabaseDataSource cache = new KeyValueDatabaseDataSource();
        cache.setHost(configured.getHost());
        cache.setPort(configured.getPort());
        cache.setUser(configured.getUser());
        cache.setPassword(configured.getPassword());
        // The database is passed as the decimal string of the entity cache database number.
        cache.setDatabase(String.valueOf(KokosTelbetixEntityConfiguration.ENTITY_CACHE_DB));
        client = RedisClientFactory.create(cache);
        while (iterator.hasNext()) {
            EntitySlice slice = iterator.next();
            Object key = slice.getOavs().get(oavKey);
            if (key == null) {
                continue;
            }
            // ObjectIds are stored as their hex string and rebuilt in get() from the OAV data type.
            slice.getOavs().replaceAll((oav, value) -> value instanceof ObjectId id ? id.toHexString() : value);
            // Each slice is stored as JSON under its stripped key value, and a repeated key
            // overwrites the earlier slice. The ObjectId conversion above changes the slice's own
            // map in place.
            client.set(getKey(key.toString().stripTrailing()), ObjectMapperWrapper.getMapper().writeValueAsString(slice));
        }
    }

    @Override
    public EntitySlice get(String valueOfKey) throws Exception {
        String json = client.get(getKey(valueOfKey));
        // Redis gives null for an absent key, so an unknown value returns null, as the in-memory
        // provider does.
        if (json == null || json.isBlank()) {
            return null;
        }
        EntitySlice slice = ObjectMapperWrapper.getMapper().readValue(json, EntitySlice.class);
        // JSON has no ObjectId type, so ids come back as strings. Only OAVs whose definition says
        // OBJECT_ID are rebuilt, and any other string stays a string even if it looks like hex.
        for (Map.Entry<String, Object> entry : slice.getOavs().entrySet()) {
            WanderlustEntitySliceOavDefinition oav = getDefinition().getOavs().get(entry.getKey());
            if (oav != null && oav.getEntityOavDefinition().getDataType() == DataTypeDefinition.OBJECT_ID
                    && entry.getValue() instanceof String hex) {
                entry.setValue(new ObjectId(hex));
            }
        }
        return slice;
    }

    @Override
    public void close() throws Exception {
        try {
            // getKey("*") yields a pattern covering every key under this session, app and data
            // source. DEL is skipped when nothing matched, because DEL needs at least one key.
            String[] keys = client.keys(getKey("*")).toArray(new String[0]);
            if (keys.length > 0) {
                client.del(keys);
            }
            client.close();
        } finally {
            // The repository is closed even when cleanup or closing the client fails.
            super.close();
        }
    }

    /**
     * Built from the provider's context and definition, so the constructor, get and close all
     * address the same key space. The value is used as given, without stripping.
     */
    public String getKey(String valueOfKey) {
        return String.format(REDIS_KEY_PATTERN, getContext().getUser().getSessionId(), getContext().getUser().getApp(),
                getDefinition().getDataSourceDefinition().getId(), valueOfKey);
    }
}
