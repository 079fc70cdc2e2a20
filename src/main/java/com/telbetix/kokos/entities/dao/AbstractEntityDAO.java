/*
 * Defines the storage contract each entity data source implements: reading a slice by id, several
 * by ids or all of them, and creating, updating, deleting and checking a slice. Every operation
 * receives the execution and entity contexts plus the slice definition. Read methods also take the
 * OAV codes to load and return iterators, so results can be streamed. Implementations are
 * AutoCloseable, so callers close them after use. Cursor paging has a default body that refuses
 * the call unless a subclass overrides it.
 */
package com.telbetix.kokos.entities.dao;

import com.telbetix.kokos.entities.model.CursorModel;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.Iterator;
import java.util.List;

public abstract class AbstractEntityDAO implements AutoCloseable {
	public abstract EntitySlice findById(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition entitySliceDefinition,
			List<String> lstOavCodes, EntityOav id) throws Exception;

	public abstract Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition definition,
			List<String> lstOavCodes, List<EntityOav> ids) throws Exception;
	
	public abstract Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition definition,
			List<String> lstOavCodes) throws Exception;
	
	public abstract EntitySlice create(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition definition,
			EntitySlice entitySlice) throws Exception;
	
	public abstract void update(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition definition,
			EntitySlice entitySlice) throws Exception;
	
	public abstract void delete(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition definition,
			EntityOav id) throws Exception;
	
	public abstract void check(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition definition,
			EntityOav id) throws Exception;

	/**
	 * One page of at most limit slices after the cursor, in the context's order (the cursor's sort
	 * OAV, then the key OAV): the stores that seek by keyset (SQL, MongoDB) answer it.
	 */
	public Iterator<EntitySlice> findByCursor(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition definition,
			List<String> lstOavCodes, CursorModel cursor, int limit) throws Exception {
		// Stores that can't seek by keyset inherit this body, so a caller gets an error naming the
		// data source id instead of an empty page.
		throw new UnsupportedOperationException("The data source " + definition.getDataSourceDefinition().getId() + " doesn't page by cursor");
	}
}
