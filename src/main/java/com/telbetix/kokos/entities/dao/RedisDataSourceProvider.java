/*
 * Copies every slice from the iterator into Redis as JSON, then reads single slices back in get.
 * Keys are built from the session id, app, data source id and key value. ObjectId values are
 * written as hex strings and restored on read by checking the definition's data type for each OAV.
 * close deletes every key for this session, app and data source, then closes the client and the
 * DAO, so entries live only as long as the provider.
 */
package com.telbetix.kokos.entities.dao;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.DataTypeDefinition;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.db.RedisClient;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

public class RedisDataSourceProvider extends DataSourceProvider {
	/**
	 * Filled in order as session id, app, data source id and key value; for example s1, crm, ds1
	 * and A1 give s1_crm:ds1:A1.
	 */
	private static final String REDIS_KEY_PATTERN = "%s_%s:%s:%s";
	private final RedisClient client;

	public RedisDataSourceProvider(ExecutionContext context, EntitySliceDefinition definition,
			Iterator<EntitySlice> it, final String oavKey, AbstractEntityDAO dao) throws Exception {
		super(context, definition, it, oavKey, dao);
		
		client = new RedisClient(MicroExecutorBaseConfiguration.getInstance().getKeyValueDBDataSource());
		client.connect();
		client.select(1);
		
		while (it.hasNext()) {
        	EntitySlice e = it.next();
        	// As in the in-memory provider, trailing blanks are removed from this key value.
        	String redisKey = getKey(e.getOavs().get(oavKey).getValue().toString().stripTrailing());
        	
        	// ObjectId values are turned into strings before the slice is serialized
        	for (Map.Entry<String, EntityOav> entry : e.getOavs().entrySet()) {
        		if (entry.getValue().getValue() instanceof ObjectId) {
        			entry.getValue().setValue(((ObjectId) entry.getValue().getValue()).toHexString());
        		}
        		
        		// List elements are rewritten one by one: ObjectId items become strings, and other
        		// items pass through unchanged.
        		if (entry.getValue().getValue() instanceof List) {
					entry.getValue().setValue(((List) entry.getValue().getValue()).stream().map(val -> {
						if (val instanceof ObjectId) {
							return val.toString();
						}
						return val;
					}).collect(Collectors.toList()));
				}        		
        	}
        	
        	// The conversions above change the slices the iterator supplied, not copies, and the
        	// converted slice is stored as JSON text.
        	client.set(redisKey, new ObjectMapper().writeValueAsString(e));
        }
	}


	@Override
	public EntitySlice get(String valueOfKey) throws Exception {
		String redisKey = getKey(valueOfKey);
		String redisValue = client.get(redisKey);
		
		// A missing or blank entry means no slice was cached for that key value, so null is
		// returned, as the in-memory provider does for a miss.
		if (redisValue == null || redisValue.isBlank()) {
			return null;
		}
		
		EntitySlice slice = new ObjectMapper().readValue(redisValue.getBytes(), EntitySlice.class);
		
		for (Map.Entry<String, EntityOav> entry : slice.getOavs().entrySet()) {
			// Every OAV code in the cached slice must exist in the definition, because its data
			// type is looked up here to decide how to restore the value.
			if (getDefinition().getOavs().get(entry.getKey()).getDataType().equals(DataTypeDefinition.OBJECT_ID)) {				
				if (entry.getValue().getValue() instanceof String) {					
					entry.getValue().setValue(new ObjectId(entry.getValue().getValue().toString()));
				}
			}			
			
			if (getDefinition().getOavs().get(entry.getKey()).getDataType().equals(DataTypeDefinition.OBJECT_ID_ARRAY)) {				
				if (entry.getValue().getValue() instanceof List) {					
					// Strings become ObjectId and any other element becomes null, so the list
					// keeps its length.
					entry.getValue().setValue(((List) entry.getValue().getValue()).stream().map(val -> {
						if (val instanceof String) {
							return new ObjectId(val.toString());
						}
						return null;
					}).collect(Collectors.toList()));
				}
			}
		}
		
		return slice;
	}

	@Override
	public void close() throws Exception {
		if (client != null && client.isConnected()) {
			// The wildcard stands in for the key value, so the pattern matches only this session,
			// app and data source's entries.
			String keyPattern = getKey("*");
			String[] keys = client.keys(keyPattern).toArray(new String[0]);
			// The delete is skipped when no keys match, so del is never called with an empty
			// array.
			if (keys.length > 0) {
				client.del(keys);			
			}			
			client.close();			
		}
		// The DAO is closed even when the client is null or not connected.
		getDao().close();
	}
	
	public String getKey(String valueOfKey) {
		return String.format(REDIS_KEY_PATTERN, getContext().getUser().getSessionId(),
							 getContext().getUser().getApp(), getDefinition().getDataSourceDefinition().getId(), valueOfKey);
	}
}
