/*
 * Serves read-only entities whose code and description are both the text of the searched value:
 * findById builds the slice directly without any lookup, while find and findMany always return an
 * empty iterator. Creation, update and deletion always throw, and check and close do nothing.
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

public class TimestampI34EntityDAO extends AbstractProgramEntityDAO {


	@Override
	public EntitySlice findById(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition classDefinition,
								   List<String> oavList, EntityOav oavSearched) throws Exception {

		// Unlike the string variant, the value is turned to text with toString and has no null
		// fallback, so a null value raises a NullPointerException here. A value of 12 yields code
		// "12" and description "12".
		return createEntitySlice(classDefinition, oavSearched.getValue().toString(), oavSearched.getValue().toString());
	}

	@Override
	public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition classDefinition,
			List<String> oavList, List<EntityOav> oavsSearched) throws Exception {
		
		// Multi-value search is not supported, so an empty iterator is returned whatever is
		// searched.
		return new ArrayList<EntitySlice>().iterator();
	}

	@Override
	public Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition classDefinition,
			List<String> oavList) throws Exception {
		
		return new ArrayList<EntitySlice>().iterator();
	}
	
	/**
	 * Both attributes hold strings: the CODE attribute carries the definition's type and parameter
	 * along with the code text, while DESCRIPTION holds only the description text. The slice code
	 * and the CODE attribute always match.
	 */
	private EntitySlice createEntitySlice(EntitySliceDefinition classDefinition, String code, String description) {
		EntitySlice slice = new EntitySlice();
		
		slice.setCode(code);
		
		slice.getOavs().put(GeneralOav.CODE.getOavName(), new EntityOav(classDefinition.getType(),
				classDefinition.getParameter(), code));
		
		slice.getOavs().put(GeneralOav.DESCRIPTION.getOavName(), new EntityOav(description));
		
		return slice;
	}


	@Override
	public void close() throws Exception {
		
	}

	@Override
	public EntitySlice create(ExecutionContext executionContext, EntityContext context, EntitySliceDefinition classDefinition,
			EntitySlice entitySliceToCreate) throws Exception {
		// Writes are refused for this entity; the message puts type and parameter side by side
		// with no separator.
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
