/*
 * Base for lookup providers that index a stream of slices by the value of one key OAV and answer
 * get for a key value. The base keeps only the context, definition, key name and DAO. The iterator
 * is handed to subclasses, which consume it in their own constructors. Subclasses supply get and
 * close.
 */
package com.telbetix.kokos.entities.dao;

import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.Iterator;

public abstract class DataSourceProvider implements AutoCloseable {

	private final String oavKey;

	private final ExecutionContext context;

	private final EntitySliceDefinition definition;

	private final AbstractEntityDAO dao;

	public DataSourceProvider(ExecutionContext context, EntitySliceDefinition definition,
			Iterator<EntitySlice> it, final String oavKey, AbstractEntityDAO dao) {
		this.oavKey = oavKey;
		this.context = context;
		this.definition = definition;
		this.dao = dao;
	}

	public abstract EntitySlice get(String valueOfKey) throws Exception;

	public String getOavKey() {
		return oavKey;
	}

	public ExecutionContext getContext() {
		return context;
	}

	public EntitySliceDefinition getDefinition() {
		return definition;
	}

	public AbstractEntityDAO getDao() {
		return dao;
	}
}
