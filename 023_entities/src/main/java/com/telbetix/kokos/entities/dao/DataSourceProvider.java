package com.telbetix.kokos.entities.dao;

import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.Iterator;

/**
 * Looks up slices by the value of one OAV key. Closing it also closes the DAO it holds.
 */
public abstract class DataSourceProvider implements AutoCloseable {

	private final String oavKey;

	private final ExecutionContext context;

	private final WanderlustEntitySliceDefinition definition;

	private final AbstractEntityDAO dao;

	/**
	 * The iterator is not kept; subclasses must consume it in their own constructors.
	 */
	public DataSourceProvider(ExecutionContext context, WanderlustEntitySliceDefinition definition,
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

	public WanderlustEntitySliceDefinition getDefinition() {
		return definition;
	}

	public AbstractEntityDAO getDao() {
		return dao;
	}
}
