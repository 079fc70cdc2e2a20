/*
 * Serves read-only entities whose content is just the searched value itself: findById builds a
 * slice straight from that value without any lookup, while find and findMany always yield an empty
 * iterator. Creation, update and deletion always throw, check and close do nothing, and no state
 * is kept between calls.
 */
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

public class StringEntityDAO extends AbstractProgramEntityDAO {


	@Override
	public EntitySlice findById(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition classDefinition,
								   List<String> oavList, EntityOav oavSearched) throws Exception {

		// The other parameters are ignored; the searched value alone shapes the slice.
		return createEntitySlice(classDefinition, oavSearched.getValue());
	}

	@Override
	public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition classDefinition,
			List<String> oavList, List<EntityOav> oavsSearched) throws Exception {
		
		// Listing is not supported for these entities, so the searched values are ignored and an
		// empty iterator is returned.
		return new ArrayList<EntitySlice>().iterator();
	}

	@Override
	public Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition classDefinition,
			List<String> oavList) throws Exception {
		
		return new ArrayList<EntitySlice>().iterator();
	}
	
	/**
	 * A null value is replaced by an empty string everywhere. For a value of 42, the code becomes
	 * the text "42", while the CODE and DESCRIPTION attributes both hold the object 42 rather than
	 * its text. Only the CODE attribute carries the definition's type and parameter.
	 */
	private EntitySlice createEntitySlice(EntitySliceDefinition classDefinition, Object value) throws Exception {
		EntitySlice slice = new EntitySlice();
		
		slice.setCode((value != null ? value.toString() : ""));
		
		slice.getOavs().put(GeneralOav.CODE.getOavName(), new EntityOav(classDefinition.getType(),
				classDefinition.getParameter(), value != null ? value : ""));
		
		slice.getOavs().put(GeneralOav.DESCRIPTION.getOavName(), new EntityOav(value != null ? value : ""));
		
		return slice;
	}


	@Override
	public void close() throws Exception {
		
	}

	@Override
	public EntitySlice create(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition classDefinition,
			EntitySlice entitySliceToCreate) throws Exception {
		// The message joins type and parameter with no separator between them.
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


}
