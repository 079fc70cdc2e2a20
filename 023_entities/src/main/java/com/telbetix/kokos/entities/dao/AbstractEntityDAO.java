package com.telbetix.kokos.entities.dao;

import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;

import java.util.Iterator;
import java.util.List;

/**
 * Common contract for entity slice storage; AutoCloseable, so callers should close it after use.
 */
public abstract class AbstractEntityDAO implements AutoCloseable {
	/**
	 * The OAV code list is passed along so implementations can restrict which values they load.
	 */
	public abstract EntitySlice findById(EntityRepositoryContext repositoryContext, WanderlustEntitySliceDefinition  entitySliceDefinition,
			List<String> lstOavCodes, Object id) throws Exception;
	
	/**
	 * Returns an iterator, so implementations may stream results rather than load them all.
	 */
	public abstract Iterator<EntitySlice> find(EntityRepositoryContext repositoryContext, WanderlustEntitySliceDefinition definition,
			List<String> lstOavCodes) throws Exception;
	
	/**
	 * Returns a slice, which may differ from the one passed in.
	 */
	public abstract EntitySlice create(EntityRepositoryContext repositoryContext, WanderlustEntitySliceDefinition definition,
			EntitySlice entitySlice) throws Exception;
	
	public abstract void update(EntityRepositoryContext repositoryContext, WanderlustEntitySliceDefinition definition,
			Object id, EntitySlice entitySlice) throws Exception;
	
	public abstract void delete(EntityRepositoryContext repositoryContext, WanderlustEntitySliceDefinition definition,
			Object id) throws Exception;
	
	/**
	 * Takes an id and returns nothing, so a failed check can only surface as an exception.
	 */
	public abstract void check(EntityRepositoryContext repositoryContext, WanderlustEntitySliceDefinition definition,
			Object id) throws Exception;
}
