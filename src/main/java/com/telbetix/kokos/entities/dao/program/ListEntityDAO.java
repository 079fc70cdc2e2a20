/*
 * Backs a free list of alphanumeric values with no stored catalogue. findById echoes the requested
 * value back as a slice, while find and findMany always return empty iterators, so nothing can be
 * enumerated. Writes throw and check accepts every value.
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

/**
 * Lista di valori alfanumerici.
 */
public class ListEntityDAO extends AbstractProgramEntityDAO {

	@Override
	public EntitySlice findById(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition def, List<String> oavList, EntityOav oavId) throws Exception {
		// The slice is built from the value's string form alone; a null value becomes "". No CODE
		// or DESCRIPTION OAVs are put here, unlike the other catalogues.
		return new EntitySlice((oavId.getValue() != null) ? oavId.getValue().toString() : "");
	}

	@Override
	public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition def, List<String> oavList, List<EntityOav> oavIds) throws Exception {
		// The requested ids are ignored, and the result is always empty.
		return new ArrayList<EntitySlice>().iterator();
	}

	@Override
	public Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition def, List<String> oavList) throws Exception {
		// With no stored values there is nothing to list.
		return new ArrayList<EntitySlice>().iterator();
	}

	@Override
	public EntitySlice create(ExecutionContext executionContext, EntityContext entityContext,
			EntitySliceDefinition def, EntitySlice slice) throws Exception {
		// Values cannot be created, updated or deleted here, since none are stored.
		throw new Exception("Creation of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}

	@Override
	public void update(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def,
			EntitySlice slice) throws Exception {
		throw new Exception("Updating of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}

	@Override
	public void delete(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def,
			EntityOav idOav) throws Exception {
		throw new Exception("Deletion of the entity " + def.getType() + def.getParameter() + " is not permitted");
	}

	/**
	 * Any alphanumeric value is accepted without checks.
	 */
	@Override
	public void check(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def,
			EntityOav oav) throws Exception {
		// Check non implemented
	}

	@Override
	public void close() throws Exception {
		// Nothing to close
	}
}
