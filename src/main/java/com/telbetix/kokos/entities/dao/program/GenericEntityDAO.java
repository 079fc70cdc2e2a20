package com.telbetix.kokos.entities.dao.program;

import com.telbetix.kokos.entities.EntityDefinitionManager;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.GeneralOav;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Read-only DAO that exposes every known entity definition, with no prefix filter, unlike the
 * configuration DAO.
 */
public class GenericEntityDAO extends AbstractProgramEntityDAO
{
	/**
	 * Find a slice of entity given its id.
	 * @param executionContext the execution context
	 * @param entityContext the entity context
	 * @param def the entity definition slice
	 * @param oavList the oav list
	 * @param oavId the id (typeparameter)
	 * @return a slice
	 */
	@Override
	public EntitySlice findById(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList, EntityOav oavId) throws Exception 
	{
		// Split the oavId into entity type (first two characters) and parameter (the rest)
		String entityClass = oavId.getValue() != null ? oavId.getValue().toString() : "";
		// The type is the first two characters, or the whole id when it is shorter. A null value
		// becomes "" and is still looked up.
		String entityType = entityClass.length() > 1 ? entityClass.substring(0, 2) : entityClass;
		// For example, an id of "ARX1" splits into type "AR" and parameter "X1"; an id of "AR"
		// gives an empty parameter.
		String entityParameter = entityClass.length() > 2 ? entityClass.substring(2) : "";

		// Build the definitions
		EntityDefinition instanceDefinition = EntityDefinitionManager.getDefinition(entityType, entityParameter, executionContext);

		// Create and return the slice of data
		return createEntitySlice(def, instanceDefinition);
	}
	
	/**
	 * Find slices of entity given a list of id.
	 * @param executionContext the execution context
	 * @param entityContext the entity context
	 * @param def the entity definition slice
	 * @param oavList the oav list
	 * @param oavIds the ids (typeparameter)
	 * @return a list of slices (never null)
	 */
	@Override
	public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList, List<EntityOav> oavIds) throws Exception 
	{
		// One slice per id in input order, with no deduplication. Any failure inside the
		// definition lookup aborts the whole batch.
		List<EntitySlice> outSlices = new ArrayList<EntitySlice>();	
		for (EntityOav oav : oavIds)
		{
			// Split the oav id into entity type (first two characters) and parameter (the rest)
			String entityClass = oav.getValue() != null ? oav.getValue().toString() : "";
			String entityType = entityClass.length() > 1 ? entityClass.substring(0, 2) : entityClass;
			String entityParameter = entityClass.length() > 2 ? entityClass.substring(2) : "";

			// Build the definitions
			EntityDefinition instanceDefinition = EntityDefinitionManager.getDefinition(entityType, entityParameter, executionContext);
			
			// Create and add it to the out list
			outSlices.add(createEntitySlice(def, instanceDefinition));
		}
		
		// Return the out list data
		return outSlices.iterator();
	}
	
	/**
	 * Find slices of entity.
	 * @param executionContext the execution context
	 * @param entityContext the entity context
	 * @param def the entity definition slice
	 * @param oavList the oav list
	 * @return a list of slices
	 */
	@Override
	public Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList) throws Exception 
	{
		List<EntitySlice> outSlices = new ArrayList<EntitySlice>();	
		Map<String, EntityDefinition> definitions = EntityDefinitionManager.getDefinitions(executionContext);
		// Includes every definition, and the order follows the key set of the returned map.
		for (String defName : definitions.keySet())
		{
			outSlices.add(createEntitySlice(def, definitions.get(defName)));
		}
		return outSlices.iterator();
	}
	
	/**
	 * Create a slice of entity
	 * @param classDefinition the class definition
	 * @param instanceDefinition the instance definition
	 * @return an entity slice
	 */
	private EntitySlice createEntitySlice(EntitySliceDefinition classDefinition, EntityDefinition instanceDefinition)
	{
		EntitySlice slice = new EntitySlice();
		// The code is type followed by parameter, which round-trips through the split done in
		// findById.
		slice.setCode(instanceDefinition.getType() + instanceDefinition.getParameter());
		slice.getOavs().put(GeneralOav.CODE.getOavName(), new EntityOav(classDefinition.getType(), classDefinition.getParameter(), instanceDefinition.getType() + instanceDefinition.getParameter()));
		slice.getOavs().put(GeneralOav.DESCRIPTION.getOavName(), new EntityOav(instanceDefinition.getDescription()));
		return slice;
	}

	@Override
	public void close() throws Exception
	{
		// Nothing to do
	}
	
	/**
	 * Create, update and delete always throw, because definitions are only read here.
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

	@Override
	public void check(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntityOav oav) throws Exception 
	{
		// Nothing to do
	}
}
