package com.telbetix.kokos.entities.dao.program;

import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.utils.EntityDAOUtils;
import com.telbetix.kokos.sdk.annotations.DocsDopedCopy;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Read-only DAO that lists classes under the program package that carry the DocsDopedCopy
 * annotation.
 */
public class CopyEntityDAO extends AbstractProgramEntityDAO 
{
	/**
	 * Package scanned for annotated classes; findById and find both resolve classes against it.
	 */
	private static final String PROGRAM_PACKAGE = "com.telbetix.kokos.program";
	
	/**
	 * Find a slice of entity given its id.
	 * @param executionContext the execution context
	 * @param entityContext the entity context
	 * @param def the entity definition slice
	 * @param oavList the oav list
	 * @param oavId the id (typeparameter)
	 * @return a slice, or null if the class is not annotated with DocsDopedCopy
	 */
	@Override
	public EntitySlice findById(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList, EntityOav oavId) throws Exception
	{
		// A null id value throws here, because toString is called without a null check.
		Class<?> claz = EntityDAOUtils.getClass(oavId.getValue().toString(), PROGRAM_PACKAGE);
		// A class without the annotation is treated as not found and yields null rather than an
		// exception.
		if (claz.isAnnotationPresent(DocsDopedCopy.class) == true)
		{
			EntitySlice slice = new EntitySlice();
			DocsDopedCopy docsCopy = claz.getAnnotation(DocsDopedCopy.class);
			slice.setCode(docsCopy.copy());
			// These oav keys are fixed literals rather than GeneralOav names. The two flag oavs
			// are typed V2 with parameter SI/NO.
			slice.getOavs().put("G/10", new EntityOav(def.getType(), def.getParameter(), docsCopy.copy()));
			slice.getOavs().put("G/12", new EntityOav(docsCopy.description()));
			slice.getOavs().put("I/30", new EntityOav("V2", "SI/NO", docsCopy.changed()));
			// This flag is always true for every annotated class found.
			slice.getOavs().put("I/31", new EntityOav("V2", "SI/NO", true));
			return slice;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Find slices of entity given a list of id.
	 * @param executionContext the execution context
	 * @param entityContext the entity context
	 * @param def the entity definition slice
	 * @param oavList the oav list
	 * @param oavIds the ids (typeparameter)
	 * @return never returns, always throws
	 */
	@Override
	public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList, List<EntityOav> oavIds) throws Exception
	{
		// Unlike the other program DAOs, a batch lookup throws instead of returning an empty
		// iterator.
		throw new Exception("FindMany for " + def.getType() + def.getParameter() + " is not impemented");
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
		Set<Class<?>> classes = EntityDAOUtils.getClassesFromResource(PROGRAM_PACKAGE);
		List<EntitySlice> slices = new ArrayList<EntitySlice>();
		for (Class<?> claz : classes)
		{
			// This must build slices the same way findById does, so that a listed entry and a
			// single lookup produce identical oavs.
			if (claz.isAnnotationPresent(DocsDopedCopy.class) == true)
			{
				EntitySlice slice = new EntitySlice();
				DocsDopedCopy docsCopy = claz.getAnnotation(DocsDopedCopy.class);
				slice.setCode(docsCopy.copy());
				slice.getOavs().put("G/10", new EntityOav(def.getType(), def.getParameter(), docsCopy.copy()));
				slice.getOavs().put("G/12", new EntityOav(docsCopy.description()));
				slice.getOavs().put("I/30", new EntityOav("V2", "SI/NO", docsCopy.changed()));
				slice.getOavs().put("I/31", new EntityOav("V2", "SI/NO", true));
				slices.add(slice);
			}
		}
		return slices.iterator();
	}
	
	/**
	 * Create, update and delete always throw; the data comes from annotations and cannot be
	 * changed here.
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
		throw new Exception("Deleting of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}
	
	@Override
	public void check(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntityOav oav) throws Exception 
	{
		// Nothing to do
	}
	
	@Override
	public void close() throws Exception
	{
		// Nothing to do
	}
}
