/*
 * Serves read-only entities with no backing store: findById wraps the searched value's text in a
 * new slice, while find and findMany always return an empty iterator. Creation, update and
 * deletion always throw, and check and close do nothing.
 */
package com.telbetix.kokos.entities.dao.program;

import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SystemEntityDAO extends AbstractProgramEntityDAO {


	@Override
	public EntitySlice findById(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition classDefinition,
								   List<String> oavList, EntityOav oavSearched) throws Exception {

		// Only the text of the searched value reaches the slice, and a null value gives an empty
		// string. Unlike the string and timestamp variants, no attributes are added here and the
		// definition is not consulted.
		return new EntitySlice(oavSearched.getValue() != null ? oavSearched.getValue().toString() : "");
	}

	@Override
	public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition classDefinition,
			List<String> oavList, List<EntityOav> oavsSearched) throws Exception {
		
		// Searching by several values is not supported, so the input is ignored and nothing is
		// returned.
		return new ArrayList<EntitySlice>().iterator();
	}

	@Override
	public Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition classDefinition,
			List<String> oavList) throws Exception {
		
		// There are no records to list, so the iterator is always empty.
		return new ArrayList<EntitySlice>().iterator();
	}

	@Override
	public EntitySlice create(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition classDefinition,
			EntitySlice entitySliceToCreate) throws Exception {
		// The thrown message names the entity by its type followed directly by its parameter.
		throw new Exception("Creation of the entity " + classDefinition.getType()
				+ classDefinition.getParameter() + " is not permitted");
	}

	@Override
	public void update(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition classDefinition,
			EntitySlice entitySliceToUpdate) throws Exception {
		throw new Exception("Updating of the entity " + classDefinition.getType()
				+ classDefinition.getParameter() + " is not permitted");
	}

	@Override
	public void delete(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition classDefinition,
			EntityOav idOav) throws Exception {
		throw new Exception("Deletion of the entity " + classDefinition.getType()
				+ classDefinition.getParameter() + " is not permitted");
	}

	@Override
	public void check(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition classDefinition,
			EntityOav oavSearched) throws Exception {
		
	}

	@Override
	public void close() throws Exception {
		
	}

}
