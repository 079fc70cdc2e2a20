package com.telbetix.kokos.entities.dao.program;

import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.GeneralOav;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Read-only DAO that echoes the requested id back as both code and description; it has no list of
 * values to enumerate.
 */
public class BooleanYesNoEntityDAO extends AbstractProgramEntityDAO 
{
	/**
	 * Find a slice of entity given its id.
	 * @param executionContext the execution context
	 * @param entityContext the entity context
	 * @param def the entity definition slice
	 * @param oavList the oav list
	 * @param oavId the id (YES/NO)
	 * @return a slice (never null)
	 */
	@Override
	public EntitySlice findById(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList, EntityOav oavId) throws Exception 
	{
		// No lookup is made, so any id value yields a slice, including values other than YES or
		// NO.
		return createEntitySlice(def, oavId.getValue());
	}
	
	/**
	 * Find slices of entity given a list of id.
	 * @param executionContext the execution context
	 * @param entityContext the entity context
	 * @param def the entity definition slice
	 * @param oavList the oav list
	 * @param oavIds the ids (YES/NO)
	 * @return an empty iterator
	 */
	@Override
	public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList, List<EntityOav> oavIds) throws Exception 
	{
		// Returns no slices whatever ids are passed, so callers that resolve many ids at once get
		// nothing back.
		return new ArrayList<EntitySlice>().iterator();
	}
	
	/**
	 * Find slices of entity.
	 * @param executionContext the execution context
	 * @param entityContext the entity context
	 * @param def the entity definition slice
	 * @param oavList the oav list
	 * @return an empty iterator
	 */
	@Override
	public Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList) throws Exception 
	{
		return new ArrayList<EntitySlice>().iterator();
	}
	
	/**
	 * Create a slice of entity
	 * @param classDefinition the class definition
	 * @param value the parameter value
	 * @return an entity slice
	 * @throws Exception
	 */
	private EntitySlice createEntitySlice(EntitySliceDefinition classDefinition, Object value) throws Exception
	{
		EntitySlice slice = new EntitySlice();
		// A null value becomes a single blank, not an empty string, in the code, the CODE oav and
		// the description alike.
		slice.setCode(value != null ? value.toString() : " ");
		// The CODE oav carries the type and parameter of the class definition, so the slice is
		// typed as the requested entity.
		slice.getOavs().put(GeneralOav.CODE.getOavName(), new EntityOav(classDefinition.getType(), classDefinition.getParameter(), value != null ? value.toString() : " "));
		slice.getOavs().put(GeneralOav.DESCRIPTION.getOavName(), new EntityOav(value != null ? value.toString() : " "));
		return slice;
	}
	
	/**
	 * No resources are held, so closing is a no-op.
	 */
	@Override
	public void close() throws Exception
	{
		// Nothing to do
	}
	
	/**
	 * Create, update and delete always throw, because this entity is read-only.
	 */
	@Override
	public EntitySlice create(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntitySlice slice) throws Exception 
	{
		throw new Exception("Creation of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}
	
	@Override
	public void update(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntitySlice slice) throws Exception 
	{
		throw new Exception("Updating of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}
	
	@Override
	public void delete(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntityOav idOav) throws Exception 
	{
		throw new Exception("Deletion of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}
	
	/**
	 * Every value is accepted, since any id resolves to a slice.
	 */
	@Override
	public void check(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntityOav oav) throws Exception 
	{
		// Nothing to do
	}
}
