/*
 * Drains the iterator into a HashMap keyed by each slice's key OAV value, then answers lookups
 * from that map. close only closes the DAO.
 */
package com.telbetix.kokos.entities.dao;

import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InMemoryDataSourceProvider extends DataSourceProvider {
	
	private final Map<String, EntitySlice> cache = new HashMap<>();
	
	public InMemoryDataSourceProvider(ExecutionContext context, EntitySliceDefinition definition,
			Iterator<EntitySlice> iterator, String oavKey, AbstractEntityDAO dao) {
		super(context, definition, iterator, oavKey, dao);
		
		while (iterator.hasNext()) {
        	EntitySlice e = iterator.next();
			// Trailing whitespace is stripped, so "A1  " is stored under "A1", and get does no
			// trimming of its own. A later slice with the same key replaces the earlier one.
			String code = e.getOavs().get(oavKey).getValue().toString().replaceAll("\\s+$", "");
        	cache.put(code, e);
        }
	}

	@Override
	public EntitySlice get(String valueOfKey) {
		return cache.get(valueOfKey);
	}

	@Override
	public void close() throws Exception {
		getDao().close();		
	}
}
