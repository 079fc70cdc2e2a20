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
 * Read-only DAO that exposes the entity definitions whose type-and-parameter key starts with "CF"
 * as configuration entities.
 */
public class ConfigurationEntityDAO extends AbstractProgramEntityDAO
{
	/**
	 * Find a slice of entity given its id.
	 * @param executionContext the execution context
	 * @param entityContext the entity context
	 * @param def the entity definition slice
	 * @param oavList the oav list
	 * @param oavId the id
	 * @return a slice
	 */
	@Override
	public EntitySlice findById(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList, EntityOav oavId) throws Exception 
	{
		// Split the oavId into entity type (first two characters) and parameter (the rest)
		String entityClass = oavId.getValue() != null ? oavId.getValue().toString() : "";
		// The first two characters are the entity type. A one-character or empty id is used whole
		// as the type, and substring is never called past the end.
		String entityType = entityClass.length() > 1 ? entityClass.substring(0, 2) : entityClass;
		// The remainder is the parameter, empty when the id has two characters or fewer. For
		// example, "CFABC" splits into type "CF" and parameter "ABC".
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
	 * @param oavIds the ids
	 * @return an iterator of slices (never null)
	 */
	@Override
	public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList, List<EntityOav> oavIds) throws Exception 
	{
		// Builds one slice per id, in input order. Duplicates are not removed, and a null oavIds
		// list throws before anything is returned.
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
		// The order of the result follows the iteration order of the key set of the returned map.
		Map<String, EntityDefinition> definitions = EntityDefinitionManager.getDefinitions(executionContext);
		for (String defName : definitions.keySet())
		{
			// Keeps only keys that start with "CF" while excluding the bare "CF" definition
			// itself, so only parameterised configurations are listed.
			if (defName.startsWith("CF") && !defName.equals("CF"))
			{
				outSlices.add(createEntitySlice(def, definitions.get(defName)));
			}	
		}
		return outSlices.iterator();
	}
	
	/**
	 * Create a slice of entity
	 * @param classDefinition the class definition
	 * @param instanceDefinition the instance definition
	 * @return an entity slice
	 * @throws Exception
	 */
	private EntitySlice createEntitySlice(EntitySliceDefinition classDefinition, EntityDefinition instanceDefinition) throws Exception
	{
		EntitySlice slice = new EntitySlice();
		// The code is type followed by parameter, the same form findById splits, so a listed code
		// can be looked up again.
		slice.setCode(instanceDefinition.getType() + instanceDefinition.getParameter());
		slice.getOavs().put(GeneralOav.CODE.getOavName(), new EntityOav(classDefinition.getType(), classDefinition.getParameter(), instanceDefinition.getType() + instanceDefinition.getParameter()));
		// The description comes from the instance definition, not from the id.
		slice.getOavs().put(GeneralOav.DESCRIPTION.getOavName(), new EntityOav(instanceDefinition.getDescription()));
		return slice;
	}
	
	@Override
	public void close() throws Exception
	{
		// Nothing to do
	}
	
	/**
	 * Writes always throw, because configurations are defined elsewhere and only read here.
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
